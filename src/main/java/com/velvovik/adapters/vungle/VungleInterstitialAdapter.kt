package com.velvovik.adapters.vungle

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.vungle.ads.e0_2
import com.vungle.ads.f0_2
import com.vungle.ads.j2_2
import com.vungle.ads.n0_2
import com.vungle.ads.v0_2

/**
 * Open class. Subclasses reach the markup and ad reference through the protected accessors.
 */
internal open class VungleInterstitialAdapter(id: String, private val adMarkup: String?) :
    MediationAgent(id), f0_2 {

    init {
        waitForPayments = true
    }

    protected fun getAdMarkup(): String? {
        return adMarkup
    }

    private var interstitialAd: n0_2? = null

    protected fun setInterstitialAd(interstitialAd: n0_2?) {
        this.interstitialAd = interstitialAd
    }

    /**
     * Only the reference is dropped, which makes isAdCached return false.
     */
    override fun disposeAd() {
        super.disposeAd()
        interstitialAd = null
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && interstitialAd != null
    }

    override fun requestAd() {
        // The ad is built with the application context, and the activity is supplied only at play
        // time.
        val interstitialAd = v0_2(context.applicationContext, placementId)
        interstitialAd.adListener = this
        interstitialAd.load(adMarkup)
        this.interstitialAd = interstitialAd
    }

    override fun showAd(activity: Activity) {
        val interstitialAd = interstitialAd
        // Showing before a load completes reports not ready instead of throwing.
        if (interstitialAd == null) {
            onAdNotReadyToShow()
            return
        }
        interstitialAd.play(activity)
    }

    override fun onAdClicked(baseAd: e0_2) {
        onAdClicked()
    }

    /**
     * The end of playback is reported as closed.
     */
    override fun onAdEnd(baseAd: e0_2) {
        onAdClosed()
    }

    override fun onAdFailedToLoad(baseAd: e0_2, adError: j2_2) {
        VungleErrorMapper.notifyLoadError(this, adError)
    }

    override fun onAdFailedToPlay(baseAd: e0_2, adError: j2_2) {
        VungleErrorMapper.notifyShowError(this, adError)
    }

    /**
     * Revenue is tied to the impression callback, not to onAdStart.
     */
    override fun onAdImpression(baseAd: e0_2) {
        onAdRevenuePaid()
    }

    override fun onAdLeftApplication(baseAd: e0_2) {
    }

    override fun onAdLoaded(baseAd: e0_2) {
        // The creative id is set before onAdLoaded so it is available when the load is reported.
        creativeIdentifier = baseAd.creativeId
        onAdLoaded()
    }

    override fun onAdStart(baseAd: e0_2) {
        onAdShown()
    }

}
