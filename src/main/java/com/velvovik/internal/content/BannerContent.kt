/*
 * Keeps one banner agent's view inside a BannerContainer and drives a periodic refresh check.
 * attachAd places the view in the container, records the first show and starts the loop through
 * the scheduler. hideAd stops the loop and hides the view; detachAd does the same, then also drops
 * the container and destroys the agent. Each run() tick counts toward the container's refresh
 * interval and asks the container to load the next ad once that interval is reached. The container
 * is held through a weak reference, so once it is gone, callbacks do nothing and the loop ends.
 */
package com.velvovik.internal.content

import adsapi.AdCallbacks
import adsapi.AdEvent
import adsapi.AdType
import android.os.Handler
import android.util.Log
import android.view.View
import com.velvovik.internal.AdReferenceHolder
import com.velvovik.internal.LogHelper
import com.velvovik.internal.bidding.BiddingLog
import com.velvovik.internal.impl.BannerContainer
import com.velvovik.internal.mediation.ContentController
import com.velvovik.internal.mediation.MediationListener
import com.velvovik.internal.removeFromParent
import com.velvovik.internal.safeDestroy
import com.velvovik.internal.services.AdServices
import com.velvovik.mediation.Agent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.base.CancellableTask
import com.velvovik.sdk.base.MainScheduler
import com.velvovik.sdk.nativead.NativeAdView
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class BannerContent(
    private val agent: MediationBannerAgent,
    controller: ContentController
) : BaseAdContent(controller, null), AdCallbacks, CancellableTask, MediationListener {

    private val adReference = AdReferenceHolder<WeakReference<BannerContainer>>(null)

    private var refreshHandler: Handler? = null
    /**
     * Set to true when the loop is scheduled and to false when it stops. getAndSet ensures that
     * each start and each stop happens only once per transition.
     */
    private val refreshing = AtomicBoolean(false)
    @Volatile
    private var refreshCount = 0

    init {
        agent.contentListener = this
        agent.loadListener = this
        setListener(this)
    }

    private fun releaseAgent() {
        agent.safeDestroy()
    }

    private fun handleError(e: Throwable) {
        getController().onAgentError(agent, e)
        onAdEnded(agent)
    }

    fun attachAd(container: BannerContainer) {
        try {
            val view = agent.view
            if (view == null) {
                throw NullPointerException("Ad View is Null")
            } else if (view.parent == container) { // resume banner display
                if (!refreshing.getAndSet(true)) {
                    agent.log("Refresh loop resumed", true)
                    MainScheduler.schedule(1000, this)
                }
                return
            }
            // The view is detached from any other parent first, because Android refuses to add a
            // view that still has a parent.
            view.removeFromParent()
            try {
                container.removeAllViews()
            } catch (e: Throwable) {
                agent.warning("Remove all child: $e")
            }

            // A native ad held back as pending is bound now that the view is attached. The pending
            // slot is then cleared so the ad is not bound twice.
            if (view is NativeAdView) {
                val pendingAd = view.getPendingAd()?.get()
                if (pendingAd != null) {
                    view.setNativeAd(pendingAd)
                    view.setPendingAd(null)
                }
            }

            view.visibility = View.VISIBLE
            container.addView(view)

            // Only the first attach creates the agent and records the show. Later attaches of the
            // same content just resume the agent.
            if (this.isShown()) {
                agent.resume()
                agent.log("Shown ads")
            } else { // new banner view
                agent.create()
                agent.resume()
                trackShown(agent)
                reportEvent("TryShow", agent)
            }

            if (!refreshing.getAndSet(true)) {
                agent.log("Refresh loop resumed", true)
                MainScheduler.schedule(1000, this)
            }
        } catch (i: IllegalStateException) {
            // An illegal state is reported to the agent as a load failure. Any other error is
            // handled on the main thread, where the controller is told and the content ends.
            agent.onAdFailedToLoad(i.message, 1001, 1000)
        } catch (e: Throwable) {
            MainScheduler.post { handleError(e) }
        }
    }

    fun detachAd(container: BannerContainer) {
        hideAd(container)
        setContainer(null)
        // Release is posted rather than run inline, so it happens after the current main-thread
        // work.
        MainScheduler.post { releaseAgent() }
    }

    fun hideAd(container: BannerContainer) {
        cancel()
        val view = agent.view
        // Only a visible view is paused and set to GONE, so repeated hides do not pause the agent
        // again.
        if (view != null && view.visibility != View.GONE) {
            try {
                agent.log("Hidden ads", true)
                agent.pause()
            } catch (e: Throwable) {
                agent.warning("Exception on pause: $e")
            }
            view.visibility = View.GONE
        }
        try {
            container.removeAllViewsInLayout()
        } catch (e: Throwable) {
            agent.warning("Remove all child: $e")
        }
        // Size id 2 is refreshed here, while hidden, and run() skips that size; the other
        // conditions match those in run(). Example: with a refresh interval of 30 and refreshCount
        // at 30 or more, the container loads its next ad.
        if (agent.sizeId == 2
            && agent.refreshable
            && !container.inLoadedState
            && container.refreshInterval > 0
            && container.refreshInterval <= refreshCount
        ) {
            if (AdServices.isDebugEnabled()) {
                BiddingLog.log(
                    "BannerView" + container.getSize(),
                    ": Try load new ad on hidden", Log.VERBOSE, "CAS.AI"
                )
            }
            // Try load new ad on hidden
            container.loadNextAd()
        }
    }

    fun setContainer(c: BannerContainer?) {
        // A weak reference lets the container be collected while this content still exists.
        adReference.ref = c?.let { WeakReference(c) }
    }

    fun getAgent() = agent

    override fun isActive(): Boolean {
        return refreshing.get()
    }

    override fun onShown(ad: AdEvent) {
        val container = adReference.ref?.get() ?: return
        container.getAdListener()?.onAdViewPresented(container, ad)
    }

    override fun onClicked() {
        val container = adReference.ref?.get() ?: return
        container.getAdListener()?.onAdViewClicked(container)
    }

    override fun setHandler(h: Handler?) {
        refreshHandler = h
    }

    /**
     * Events from a different agent are ignored. Clearing loadListener stops further load
     * callbacks from this agent before the container is told to replace it with error 1001.
     */
    override fun onAdEnded(agent: Agent) {
        if (this.agent != agent)
            return

        agent.log("The ad has ended, the next ad is loading")
        agent.loadListener = null

        val container = adReference.ref?.get()
        if (container != null) {
            container.handleAdError(1001, true)
        }
    }

    override fun onAdRefreshed(agent: Agent) {
        if (this.agent != agent)
            return

        // For refreshable agents an outside refresh is only logged. Otherwise the container's
        // refresh timing is reset for this agent.
        if (this.agent.refreshable) {
            agent.log("The ad was refreshed outside of CAS control")
            return
        }

        agent.log("The ad refresh interval has been reset", true)
        try {
            val container = adReference.ref?.get()
            container?.resetRefresh(agent, getController())

        } catch (e: Throwable) {
            LogHelper.logError(e, "Banner refresh: ", "CAS.AI", e)
        }
    }

    override fun trackCompleted() {
        try {
            agent.impressionComplete()
        } catch (e: Throwable) {
            agent.warning("Impression complete: $e")
        }
    }

    /**
     * Example: a container with refreshInterval 3 gets loadNextAd on the third counted tick,
     * provided it is not already in its loaded state.
     */
    override fun run() {
        val container = adReference.ref?.get()
        if (container == null) {
            // getAndSet ensures that only the first tick after the container is gone logs the loss
            // and destroys the agent.
            if (refreshing.getAndSet(false)) {
                agent.log("Ad banner container lost")
                agent.safeDestroy()
            }
            return
        }

        // While services are paused, a tick neither counts nor loads.
        if (AdServices.isPaused()) return

        val manager = container.getManager()
        if (manager != null && !manager.isEnabled(AdType.Banner)) {
            agent.log("Refresh ad job canceled: Banner manager is disabled")
            container.handleAdError(1002, true)
            refreshing.set(false)
            return
        }

        // While the agent's own refresh is paused, the tick is also not counted.
        if (agent.refreshPaused.get()) {
            return
        }
        refreshCount++
        if (agent.sizeId != 2
            && agent.refreshable
            && !container.inLoadedState
            && container.refreshInterval > 0
            && container.refreshInterval <= refreshCount
        ) {
            container.loadNextAd()
        }
    }

    override fun cancel() {
        // Returns early when the loop is not running, so repeated cancels do nothing. Removing
        // callbacks drops any queued run() on the stored handler.
        if (!refreshing.getAndSet(false)) return
        agent.log("Refresh loop canceled", true)
        refreshHandler?.removeCallbacks(this)
        refreshHandler = null
    }

}
