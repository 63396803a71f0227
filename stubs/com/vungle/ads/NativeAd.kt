// Stand-in for the Vungle SDK: native ad exposing text assets from its markup.
package com.vungle.ads

import android.content.Context
import android.view.View

class NativeAd(context: Context, placementId: String) : BaseAd(context, placementId) {
    private var registered: View? = null
    private var impressionSent = false

    fun getAdTitle(): String = markup?.optString("title", "") ?: ""

    fun getAdBodyText(): String = markup?.optString("body", "") ?: ""

    fun getAdCallToActionText(): String = markup?.optString("cta", "Open") ?: "Open"

    /**
     * The stub takes one view as the click target; the real SDK also takes media, icon and
     * clickable views.
     */
    fun registerViewForInteraction(view: View) {
        if (!loaded) return
        registered = view
        view.setOnClickListener { adListener?.onAdClicked(this) }
        if (!impressionSent) {
            impressionSent = true
            main().post { adListener?.onAdImpression(this) }
        }
    }

    fun unregisterView() {
        registered?.setOnClickListener(null)
        registered = null
    }
}
