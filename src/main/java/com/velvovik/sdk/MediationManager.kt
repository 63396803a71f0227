package com.velvovik.sdk

import adsapi.AdSize
import adsapi.AdType
import adsapi.ContentListener
import android.app.Activity
import android.content.Context
import com.velvovik.internal.AgentHelper
import com.velvovik.internal.consent.GdprConsentDialog
import com.velvovik.internal.content.AdDisplayContent
import com.velvovik.internal.impl.BannerContainer
import com.velvovik.internal.lastpagead.LastPageAdContent
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.services.AdServices
import org.json.JSONObject

/** What an app hears about loads. */
interface AdLoadCallback {
    fun onAdLoaded(type: AdType) {}
    fun onAdFailedToLoad(type: AdType, error: String) {}
}

/**
 * The app's entry: made from its context and JSON config, it loads and shows fullscreen ads,
 * makes banner containers and shows the consent dialog.
 */
class MediationManager private constructor(
    private val context: Context,
    private val config: JSONObject
) : AdLoadCallback {

    /** The app's load listener. */
    var listener: AdLoadCallback? = null

    /**
     * A config without a "networks" section gives every controller an empty network set instead of
     * failing.
     */
    private val networks = config.optJSONObject("networks") ?: JSONObject()
    /**
     * Only Interstitial and Rewarded get shared controllers, so load, isReady and show find
     * nothing for any other type. Each controller reports loads to this manager, which passes them
     * on to whatever listener is set at the time.
     */
    private val controllers = listOf(AdType.Interstitial, AdType.Rewarded).associateWith { controller(it, this) }

    private fun controller(type: AdType, observer: AdLoadCallback, size: AdSize? = null) = MediationController(
        this, type, context.applicationContext, config.optJSONObject(type.name) ?: JSONObject(),
        networks, config.optBoolean("test"), observer, size
    )

    /**
     * Falls back to the app's package name when the config has no "id".
     */
    fun getId(): String = config.optString("id", context.packageName)

    /** An ad type is enabled when the config has its section and the SDK is not disabled. */
    fun isEnabled(type: AdType): Boolean = config.has(type.name) && !AdServices.isDisabled()

    fun load(type: AdType) {
        // A type that is not enabled is ignored without any callback.
        if (isEnabled(type)) controllers[type]?.startLoading()
    }

    /**
     * False for any type without a controller, Banner included.
     */
    fun isReady(type: AdType): Boolean = controllers[type]?.hasReadyAd() == true

    /** Shows the best ready ad of a fullscreen type; the listener hears how it goes. */
    fun show(type: AdType, activity: Activity?, listener: ContentListener?) {
        // A type without a controller reports status text 6 through the content listener. With a
        // null listener nothing is reported, and the trailing Unit keeps the return type.
        val controller = controllers[type]
            ?: return listener?.onShowFailed(AgentHelper.getStatusText(6)) ?: Unit
        AdDisplayContent(controller, listener).show(activity)
    }

    /** A banner container of the given size for the app's layout. */
    fun createBanner(activity: Activity, size: AdSize): BannerContainer = BannerContainer(activity, this, size)

    /**
     * Each banner container gets its own controller with the container as observer, so banner
     * loads never reach the manager's listener.
     */
    internal fun bannerController(container: BannerContainer): MediationController =
        controller(AdType.Banner, container, container.getSize())

    /**
     * getValue cannot throw here, because the interstitial controller is always built with the
     * manager.
     */
    internal fun nextController(): MediationController = controllers.getValue(AdType.Interstitial)

    /**
     * Null when the config has no "lastPageAd" section. Missing fields come through as optString's
     * default.
     */
    internal fun lastPageAd(): LastPageAdContent? = config.optJSONObject("lastPageAd")?.let {
        LastPageAdContent(it.optString("headline"), it.optString("text"), it.optString("url"))
    }

    /** Shows the consent dialog; the callback gets 1 accepted, 2 declined or 10 failed. */
    fun showConsentDialog(activity: Activity, callback: (Int) -> Unit) {
        GdprConsentDialog().apply { onResult = callback }.show(activity)
    }

    fun getConsentStatus(): Int = GdprConsentDialog().getConsentStatus()

    override fun onAdLoaded(type: AdType) {
        listener?.onAdLoaded(type)
    }

    override fun onAdFailedToLoad(type: AdType, error: String) {
        listener?.onAdFailedToLoad(type, error)
    }

    companion object {
        /** Starts the SDK with the app's config and returns its manager. */
        @JvmStatic
        fun initialize(context: Context, config: String): MediationManager {
            // A malformed config throws here, before any service is started.
            val json = JSONObject(config)
            // Services start before the manager exists, so AdServices state is in place when
            // controllers are built.
            AdServices.start(context, json)
            return MediationManager(context, json)
        }
    }
}
