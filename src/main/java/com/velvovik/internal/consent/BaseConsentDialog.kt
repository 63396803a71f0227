/*
 * Shared consent code for the SDK. BaseConsentDialog settles one result, stores an accept or
 * decline in the app's settings and passes the result to onResult. DialogFactory builds a dialog
 * with no title from the consent layout, which the back key cannot cancel. RegionChecks decides
 * from telephony and locale data whether the device's country is in a fixed list.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.view.Window
import com.velvovik.internal.services.AdServices
import com.velvovik.sdk.android.R
import java.util.Locale
import android.content.Context
import android.telephony.TelephonyManager

/** A consent dialog: it finishes once, stores accept (1) or decline (2) and tells the app. */
abstract class BaseConsentDialog {
    var onResult: ((Int) -> Unit)? = null
    private var finished = false

    abstract fun show(activity: Activity)

    abstract fun getConsentStatus(): Int

    fun getPrivacyPolicyUrl(): String? = AdServices.settings().privacyPolicyUrl

    fun isConsentDisabled(): Boolean = AdServices.settings().consentDisabled

    open fun onFinished(result: Int) {
        // Only the first result counts; later calls are ignored.
        if (finished) return
        finished = true
        // Other result codes still reach onResult, but the stored code keeps its old value, which
        // is 0 if none was ever stored.
        if (result == 1 || result == 2) AdServices.settings().setConsentStatusCode(result)
        onResult?.invoke(result)
    }
}

object DialogFactory {
    fun create(activity: Activity): Dialog = Dialog(activity).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.consent_dialog)
        // With this set, the back key does not dismiss the dialog, so only a choice in the layout
        // can end it.
        setCancelable(false)
    }
}

/** Whether the device is in a region where consent must be asked (EEA, UK, Switzerland). */
object RegionChecks {
    private val REGION = setOf(
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
        "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO",
        "GB", "CH"
    )

    fun isInRegion(): Boolean {
        // Tries the network country, then the SIM country, then the default locale's country,
        // skipping empty values. With no telephony service, it goes straight to the locale.
        val telephony = AdServices.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val country = telephony?.networkCountryIso?.takeIf { it.isNotEmpty() }
            ?: telephony?.simCountryIso?.takeIf { it.isNotEmpty() }
            ?: Locale.getDefault().country
        // Codes are compared in upper case, so "de" matches "DE". An empty locale country matches
        // nothing.
        return country.uppercase(Locale.US) in REGION
    }
}
