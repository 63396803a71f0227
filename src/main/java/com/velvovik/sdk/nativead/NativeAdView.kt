package com.velvovik.sdk.nativead

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference

/** A native ad's assets, bound into a NativeAdView. */
interface NativeAdContent {
    val headline: String?
    val body: String?
    val callToAction: String?
    fun registerView(view: View)
}

/** Shows a native ad's headline, body and call to action. */
class NativeAdView(context: Context) : LinearLayout(context) {
    val headlineView = TextView(context)
    val bodyView = TextView(context)
    val callToActionView = Button(context)

    /** An ad given before the view was placed; bound when it is. */
    private var pendingAd: WeakReference<NativeAdContent>? = null

    init {
        // Children stack top to bottom: headline, body, call to action.
        orientation = VERTICAL
        addView(headlineView)
        addView(bodyView)
        addView(callToActionView)
    }

    fun getPendingAd(): WeakReference<NativeAdContent>? = pendingAd

    fun setPendingAd(ad: WeakReference<NativeAdContent>?) {
        pendingAd = ad
    }

    /**
     * Null assets clear their text. The view is registered only after its texts are set.
     */
    fun setNativeAd(ad: NativeAdContent) {
        headlineView.text = ad.headline
        bodyView.text = ad.body
        callToActionView.text = ad.callToAction
        ad.registerView(this)
    }
}
