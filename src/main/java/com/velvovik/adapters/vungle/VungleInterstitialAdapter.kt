/*
 * Shows a Vungle fullscreen ad through the mediation agent interface, with optional bid markup.
 * requestAd creates an InterstitialAd on the application context, loads the markup and keeps the
 * ad. showAd plays that kept ad. The class is open, and its markup and ad reference are reachable
 * through protected accessors. SDK listener events map to agent callbacks: start to shown, end to
 * closed, impression to revenue paid, with load and play errors going to VungleErrorMapper.
 */
package com.velvovik.adapters.vungle

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.vungle.ads.BaseAd
import com.vungle.ads.BaseAdListener
import com.vungle.ads.BaseFullscreenAd
import com.vungle.ads.InterstitialAd
import com.vungle.ads.VungleError

internal open class VungleInterstitialAdapter(id: String, private val adMarkup: String?) :
    MediationAgent(id), BaseAdListener {

    init {
        waitForPayments = true
    }

    protected fun getAdMarkup(): String? {
        return adMarkup
    }

    private var interstitialAd: BaseFullscreenAd? = null

    protected fun setInterstitialAd(interstitialAd: BaseFullscreenAd?) {
        this.interstitialAd = interstitialAd
    }

    override fun disposeAd() {
        super.disposeAd()
        // Disposal only drops the reference; no SDK teardown call is made here.
        interstitialAd = null
    }

    override fun isAdCached(): Boolean {
        // Both the base check and a held ad are required, so the result is false after disposal.
        return super.isAdCached() && interstitialAd != null
    }

    override fun requestAd() {
        // The application context is used, so the ad object does not hold the current activity.
        val interstitialAd = InterstitialAd(context.applicationContext, placementId)
        interstitialAd.adListener = this
        interstitialAd.load(adMarkup)
        this.interstitialAd = interstitialAd
    }

    override fun showAd(activity: Activity) {
        val interstitialAd = interstitialAd
        // Calling showAd before a request, or after disposal, reports not-ready instead of
        // playing.
        if (interstitialAd == null) {
            onAdNotReadyToShow()
            return
        }
        interstitialAd.play(activity)
    }

    override fun onAdClicked(baseAd: BaseAd) {
        onAdClicked()
    }

    override fun onAdEnd(baseAd: BaseAd) {
        onAdClosed()
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        VungleErrorMapper.notifyLoadError(this, adError)
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        VungleErrorMapper.notifyShowError(this, adError)
    }

    override fun onAdImpression(baseAd: BaseAd) {
        onAdRevenuePaid()
    }

    override fun onAdLeftApplication(baseAd: BaseAd) {
    }

    override fun onAdLoaded(baseAd: BaseAd) {
        creativeIdentifier = baseAd.creativeId
        onAdLoaded()
    }

    override fun onAdStart(baseAd: BaseAd) {
        onAdShown()
    }

}
