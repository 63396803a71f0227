package com.velvovik.adapters.vungle

import com.velvovik.mediation.MediationAgent
import com.vungle.ads.VungleError

/** Maps the Vungle SDK's errors to load and show failures. */
internal object VungleErrorMapper {

    fun notifyLoadError(agent: MediationAgent, error: VungleError) {
        when (error.code) {
            // No serve counts as no fill (3).
            VungleError.NO_SERVE -> agent.onAdFailedToLoad(3)
            // 2 reads as no internet connection.
            VungleError.NETWORK_ERROR -> agent.onAdFailedToLoad(2)
            VungleError.NOT_INITIALIZED -> agent.onAdFailedToLoad("Not initialized", 0)
            // Bad markup or a wrong placement is a configuration error (6).
            VungleError.INVALID_AD_MARKUP, VungleError.PLACEMENT_MISMATCH -> agent.onAdFailedToLoad(error.errorMessage, 6)
            // An expired ad maps to 1001, which also reads as No Fill.
            VungleError.AD_EXPIRED -> agent.onAdFailedToLoad(error.errorMessage, 1001, 0)
            else -> agent.onAdFailedToLoad("${error.errorMessage} Code: ${error.code}", 0)
        }
    }

    /** An ad that is gone or used up is not ready; any other play error fails the show. */
    fun notifyShowError(agent: MediationAgent, error: VungleError) {
        when (error.code) {
            VungleError.AD_NOT_LOADED, VungleError.AD_ALREADY_PLAYED, VungleError.AD_EXPIRED -> agent.onAdNotReadyToShow()
            else -> agent.onAdFailedToShow(error)
        }
    }
}
