/*
 * Builds and shows a consent dialog and turns a button press into a result code. show() drops any
 * earlier dialog, creates a new one through DialogFactory, fills in the message, buttons and
 * option rows in setupDialog, and keeps it in the dialog field. Any failure during that ends the
 * flow with code 10. Accept and decline clicks go to onClick, which disables the pressed view and
 * calls onFinished with 1 or 2. onFinished dismisses the dialog before passing the result to the
 * base class. The decline text and the third option row change when the regulation setting is
 * "ccpa".
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.internal.services.AdServices
import com.velvovik.sdk.android.R

class GdprConsentDialog : BaseConsentDialog(), View.OnClickListener {

    /**
     * Holds the dialog only while it is shown, so onFinished and a later show() can dismiss it. It
     * stays null after a failed show().
     */
    private var dialog: Dialog? = null

    private fun createOptionView(context: Context, text: String, icon: Int): TextView {
        val view = TextView(context)
        view.text = text
        view.setTextColor(android.graphics.Color.BLACK)
        val density = context.resources.displayMetrics.density
        // Converts 5 dp to pixels with rounding. At density 2.0 that is 10.5, which truncates to
        // 10.
        view.compoundDrawablePadding = (5 * density + 0.5f).toInt()
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
        return view
    }

    private fun setupDialog(dialog: Dialog, context: Context) {
        dialog.findViewById<TextView>(R.id.message)?.run {
            val appName = context.packageManager.getApplicationLabel(context.applicationInfo)
            // A missing or empty policy address falls back to a fixed one, so the link is never
            // blank.
            val policyUrl = getPrivacyPolicyUrl()?.takeIf { it.isNotEmpty() }
                ?: "https://cas.ai/PrivacyPolicyCAS.html"
            val textHTML = "$appName personalizes your advertising experience by showing " +
                    "you ads that our partners believe are more relevant and useful to " +
                    "you. Refer to our <a href=\"$policyUrl\">Privacy Policy</a> for details."
            // From API 24 the overload that takes flags is used. Older versions only have the
            // deprecated single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                text = Html.fromHtml(textHTML, Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE)
            } else {
                @Suppress("deprecation")
                text = Html.fromHtml(textHTML)
            }
            // Without a link movement method, the anchor in the message would render but would not
            // respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
        dialog.findViewById<Button>(R.id.accept).apply {
            setOnClickListener(this@GdprConsentDialog)
            backgroundTintList = null
        }
        dialog.findViewById<TextView>(R.id.decline)?.run {
            setOnClickListener(this@GdprConsentDialog)

            // Under the ccpa regulation the decline button takes its wording from a different
            // string resource.
            if (AdServices.settings().getRegulation() == "ccpa")
                text = resources.getText(R.string.decline_ccpa)
        }
        (dialog.findViewById<LinearLayout?>(R.id.options))?.run {
            addView(
                createOptionView(
                    context,
                    "You would like a personalized ad experience",
                    R.drawable.personalized_ads
                )
            )
            addView(
                createOptionView(
                    context, "You help to keep our content free for everyone", R.drawable.free_content
                )
            )
            if (AdServices.settings().getRegulation() == "ccpa")
                addView(
                    createOptionView(
                        context,
                        "You authorize the sale or sharing of device information",
                        R.drawable.device_info
                    )
                )
            else
                addView(
                    createOptionView(
                        context, "You authorize the store or access to device information", R.drawable.device_info
                    )
                )
        }
    }

    override fun onFinished(result: Int) {
        // Dismissing first means the dialog is gone before the base class handles the result.
        dialog?.dismiss()
        super.onFinished(result)
    }

    override fun show(activity: Activity) {
        // A second show() replaces the earlier dialog instead of stacking a new one on top of it.
        dialog?.dismiss()
        dialog = null
        try {
            val dialog = DialogFactory.create(activity)
            setupDialog(dialog, activity)
            dialog.show()
            // The dialog is stored only after show() returns, so a dialog that threw while showing
            // is not kept.
            this.dialog = dialog
        } catch (e: Throwable) {
            Log.e("CAS.AI", "Create GDPR dialog failed: ${e.javaClass.name}", e)
            onFinished(10)
        }
    }

    /**
     * Checks run in a fixed order and the first match wins. A stored consent code of 1 returns 5,
     * disabled consent returns 0 and being in the region returns 3. A forced or requested flow, or
     * disabled services, returns the stored flow status. Anything else returns 4.
     */
    override fun getConsentStatus(): Int {
        if (AdServices.settings().getConsentStatusCode() == 1)
            return 5
        if (isConsentDisabled())
            return 0
        if (RegionChecks.isInRegion())
            return 3
        if (AdServices.settings().isConsentFlowForced()
            || AdServices.settings().isConsentFlowRequested()
            || AdServices.isDisabled()
        )
            return AdServices.settings().getConsentFlowStatus()
        return 4
    }

    override fun onClick(view: View?) {
        // A null view, or any id other than accept or decline, returns without finishing.
        val status = when (view?.id ?: return) {
            R.id.accept -> 1
            R.id.decline -> 2
            else -> return
        }
        // Disabling the pressed view means a second tap on it cannot finish the flow again.
        view.isEnabled = false
        onFinished(status)
    }
}
