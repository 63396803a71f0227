/*
 * Turns Pangle SDK load results into MediationAgent callbacks. Numeric error codes map to the
 * agent's failure codes. A successful ad is stored on the agent, which must also implement
 * PangleAdHolder.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.PangleAd
import com.velvovik.mediation.MediationAgent

internal fun MediationAgent.notifyLoadFailure(code: Int, message: String?) {
    when (code) {
        -16, 20001 -> {
            onAdFailedToLoad(message, 3)
        }
        -2 -> {
            onAdFailedToLoad(2)
        }
        -11 -> {
            onAdFailedToLoad(message, 1001, 0)
        }
        10000 -> {
            onAdFailedToLoad("Not initialized", 0)
        }
        601, 602 -> {
            onAdFailedToLoad(2)
        }
        else -> {
            // Codes not matched above fall here. For example, 40005 is in 40000..40034, so it is
            // reported with the SDK message and 6, while 500 matches no range and becomes
            // "<message> Code: 500" with 0.
            if (isRetryableError(code)) {
                onAdFailedToLoad(message, 6)
            } else {
                onAdFailedToLoad("$message Code: $code", 0)
            }
        }
    }
}

internal fun isRetryableError(code: Int): Boolean {
    return (code in 40000..40034)
            || (code in -10..-3)
            || (code in 101..109)
}

internal fun MediationAgent.handleLoadedAd(ad: PangleAd?): Boolean {
    if (ad == null) {
        onAdFailedToLoad("Loaded but instance is lost", 0)
        return false
    }
    // The receiver must implement PangleAdHolder; otherwise the cast below throws after
    // creativeIdentifier is already set.
    creativeIdentifier = ad.getTagId()
    (this as PangleAdHolder).setLoadedAd(ad)
    return true
}

internal fun PangleAd?.getTagId(): String? {
    return this?.mediaExtraInfo?.get("tag_id") as? String
}
