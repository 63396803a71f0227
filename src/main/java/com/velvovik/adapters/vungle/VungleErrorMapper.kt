package com.velvovik.adapters.vungle

import com.velvovik.mediation.MediationAgent
import com.vungle.ads.j2_2

/** Maps the Vungle SDK's errors to load and show failures. */
internal object VungleErrorMapper {

    fun notifyLoadError(agent: MediationAgent, error: j2_2) {
        when (error.code) {
            j2_2.NO_SERVE -> agent.onAdFailedToLoad(3)
            j2_2.NETWORK_ERROR -> agent.onAdFailedToLoad(2)
            j2_2.NOT_INITIALIZED -> agent.onAdFailedToLoad("Not initialized", 0)
            j2_2.INVALID_AD_MARKUP, j2_2.PLACEMENT_MISMATCH -> agent.onAdFailedToLoad(error.errorMessage, 6)
            j2_2.AD_EXPIRED -> agent.onAdFailedToLoad(error.errorMessage, 1001, 0)
            else -> agent.onAdFailedToLoad("${error.errorMessage} Code: ${error.code}", 0)
        }
    }

    /** An ad that is gone or used up is not ready; any other play error fails the show. */
    fun notifyShowError(agent: MediationAgent, error: j2_2) {
        when (error.code) {
            j2_2.AD_NOT_LOADED, j2_2.AD_ALREADY_PLAYED, j2_2.AD_EXPIRED -> agent.onAdNotReadyToShow()
            else -> agent.onAdFailedToShow(error)
        }
    }
}
