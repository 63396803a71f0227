/*
 * Shows a fullscreen ad built from LastPageAdContent with no network involved. The agent registers
 * with its waterfall source at price 0.0 in its init block. A request completes at once. showAd
 * builds a dialog containing a headline, a text, an optional Open button and a Close button. It
 * reports onAdShown after showing the dialog, onAdClicked from the Open button, and onAdClosed
 * from any dismissal of the dialog.
 */
package com.velvovik.internal.lastpagead

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.internal.mediation.WaterfallSource
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo

/** The app's own last-page ad from its config. */
class LastPageAdContent(val headline: String, val text: String, val url: String)

/** Shows a plain fullscreen ad built in code; it is ready at once and needs no network. */
internal open class LastPageAgent(
    private val content: LastPageAdContent,
    source: WaterfallSource,
    info: MediationInfo
) : MediationAgent("") {

    init {
        initManager(source, 0.0, info)
        // Sets the status code to 3 at construction, before any request.
        statusCode = 3
    }

    override fun requestAd() {
        // Reports success synchronously within the request.
        onAdLoaded()
    }

    override fun isShowWithoutNetwork(): Boolean = true

    override fun showAd(activity: Activity) {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.setBackgroundColor(Color.WHITE)
        layout.addView(TextView(activity).apply {
            text = content.headline
            textSize = 24f
            setTextColor(Color.BLACK)
        })
        layout.addView(TextView(activity).apply {
            text = content.text
            setTextColor(Color.DKGRAY)
        })
        // The Open button appears only when the url is not empty.
        if (content.url.isNotEmpty()) layout.addView(Button(activity).apply {
            text = "Open"
            setOnClickListener {
                // The click is reported before the activity starts, so it counts even if opening
                // the url fails.
                onAdClicked()
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(content.url)))
                } catch (e: Exception) {
                    // For example, a url with no app to open it ends here; the failure is only
                    // logged and the dialog stays open.
                    warning("Open failed: $e")
                }
            }
        })
        layout.addView(Button(activity).apply {
            text = "Close"
            setOnClickListener { dialog.dismiss() }
        })
        dialog.setContentView(layout)
        // Any dismissal reports the close once, whether it comes from the Close button or another
        // path.
        dialog.setOnDismissListener { onAdClosed() }
        dialog.show()
        onAdShown()
    }
}
