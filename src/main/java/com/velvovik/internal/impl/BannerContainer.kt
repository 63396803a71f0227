package com.velvovik.internal.impl

import adsapi.AdImpression
import adsapi.AdSize
import adsapi.AdType
import android.content.Context
import android.util.Log
import android.widget.FrameLayout
import com.velvovik.internal.content.BannerContent
import com.velvovik.internal.mediation.ContentController
import com.velvovik.internal.services.AdServices
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.AdLoadCallback
import com.velvovik.sdk.MediationManager

/** What an app hears from its banner container. */
interface AdViewListener {
    fun onAdViewPresented(view: BannerContainer, info: AdImpression) {}
    fun onAdViewClicked(view: BannerContainer) {}
}

/**
 * The view an app places for banners: it loads through its own controller, shows each loaded
 * agent through a BannerContent and loads the next one when the refresh interval is reached.
 */
class BannerContainer(
    context: Context,
    private val manager: MediationManager,
    private val size: AdSize
) : FrameLayout(context), AdLoadCallback {

    private var listener: AdViewListener? = null
    /**
     * The controller reports loads back to this container.
     */
    private val controller = manager.bannerController(this)
    private var content: BannerContent? = null

    /** True from a request for the next ad until that ad is presented. */
    var inLoadedState = false
        private set

    /** Counted one-second ticks before the next ad; 0 turns refresh off. */
    var refreshInterval = 30

    fun getManager(): MediationManager? = manager

    fun getAdListener(): AdViewListener? = listener

    fun setAdListener(listener: AdViewListener?) {
        this.listener = listener
    }

    fun getSize(): AdSize = size

    fun load() {
        loadNextAd()
    }

    fun loadNextAd() {
        // With banners disabled the current ad stays and no load starts.
        if (!manager.isEnabled(AdType.Banner)) return
        inLoadedState = true
        controller.startLoading()
    }

    override fun onAdLoaded(type: AdType) {
        // A load that arrives while an ad is shown and no next ad was asked for is ignored.
        if (content != null && !inLoadedState) return
        // Nothing ready: the callback is ignored and the loading state stays.
        val agent = controller.takeReadyAgent() as? MediationBannerAgent ?: return
        // The old ad is taken off before the new one is placed.
        content?.detachAd(this)
        present(BannerContent(agent, controller))
        // Cleared only once the new content is presented.
        inLoadedState = false
    }

    override fun onAdFailedToLoad(type: AdType, error: String) {
        // A failure ends the loading state; the shown ad stays in place.
        inLoadedState = false
        if (AdServices.isDebugEnabled()) Log.println(Log.DEBUG, MediationAgent.LOG_TAG, "Banner $size: $error")
    }

    private fun present(next: BannerContent) {
        content = next
        next.setContainer(this)
        // A hidden container keeps the content and attaches it when made visible.
        if (visibility == VISIBLE) next.attachAd(this)
    }

    /** The shown ad ended with an error code; the next one may load at once. */
    fun handleAdError(code: Int, loadNext: Boolean) {
        if (AdServices.isDebugEnabled()) Log.println(Log.DEBUG, MediationAgent.LOG_TAG, "Banner $size: ad ended with $code")
        if (loadNext) loadNextAd()
    }

    /** The network refreshed the ad itself: a new content counts the interval from 0. */
    fun resetRefresh(agent: MediationAgent, controller: ContentController) {
        val old = content ?: return
        // Only the agent now shown may reset the refresh; others are ignored.
        if (old.getAgent() != agent) return
        // The old content is cancelled rather than detached, since the same agent stays on screen.
        old.cancel()
        present(BannerContent(agent as MediationBannerAgent, controller))
    }

    override fun setVisibility(visibility: Int) {
        // Every visibility change attaches or hides the current content.
        super.setVisibility(visibility)
        val current = content ?: return
        if (visibility == VISIBLE) current.attachAd(this) else current.hideAd(this)
    }

    /** Removes the shown ad and releases its agent. */
    fun destroy() {
        content?.detachAd(this)
        // After destroy, visibility changes find no content.
        content = null
    }
}
