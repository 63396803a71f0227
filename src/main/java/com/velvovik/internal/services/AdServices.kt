/*
 * Holds the SDK's process-wide state in one object, and start must run before anything else. start
 * sets the application context, reads the config's flags and timeout, and registers the built-in
 * network adapters with their settings. An ActivityTracker registered with the application follows
 * the current activity and whether the app is in the background. Requests refused in the
 * background wait in postponed and are rescheduled when an activity resumes.
 */
package com.velvovik.internal.services

import adscore.AdSettings
import adscore.SdkState
import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import com.velvovik.adapters.pangle.PangleAdapter
import com.velvovik.adapters.unity.UnityAdapter
import com.velvovik.adapters.vungle.VungleAdapter
import com.velvovik.internal.content.AdActivityHelper
import com.velvovik.internal.content.AdImpressionData
import com.velvovik.mediation.NetworkAdapter
import com.velvovik.sdk.base.NetworkState
import com.velvovik.sdk.base.Scheduler
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** The SDK's shared services: settings, adapters, app state, stats and reports. */
object AdServices {
    /**
     * Set only by start, and reading it earlier throws, as it does for any unset lateinit
     * property.
     */
    lateinit var appContext: Context
        private set

    val adapterManager = AdapterManager()
    /**
     * Prices get at least one and at most five decimals with a dot separator, so 2 gives "2.0" and
     * 0.123456 gives "0.12346".
     */
    val formatForPrice = DecimalFormat("0.0####", DecimalFormatSymbols(Locale.US))

    /** Replaces the scheme and host of bid requests, e.g. "http://127.0.0.1:8080". */
    var bidEndpoint: String? = null
    /** Load and bid timeout, ms. */
    var loadTimeout = 10_000
        private set

    private var debug = false
    private var preload = false
    private var disabled = false
    private val stats = AdStats()
    private val events = EventReporter()
    private var activities = ActivityTracker()
    /**
     * Requests waiting for the app to come back to the foreground, each kept at most once.
     */
    private val postponed = ArrayList<Runnable>()

    /** Starts the services once per app with its config; the adapters get their networks' settings. */
    fun start(context: Context, config: JSONObject) {
        val app = context.applicationContext
        // A first start, or a start with another application, gets a fresh tracker and an empty
        // postponed list. A repeated start with the same application keeps both.
        if (!::appContext.isInitialized || appContext !== app) {
            activities = ActivityTracker()
            postponed.clear()
            (app as? Application)?.registerActivityLifecycleCallbacks(activities)
        }
        appContext = app
        debug = config.optBoolean("debug")
        preload = config.optBoolean("integration")
        disabled = config.optBoolean("disabled")
        // The config gives the timeout in seconds, with a default of 10, so "timeout": 5 gives
        // 5000 ms.
        loadTimeout = config.optInt("timeout", 10) * 1000
        bidEndpoint = config.optString("bidEndpoint").ifEmpty { null }
        stats.multiplier = config.optDouble("revenueMultiplier", 1.0)
        SdkState.instance.redirectRewarded = config.optBoolean("redirectRewarded", true)
        AdSettings.load(config)
        val networks = config.optJSONObject("networks") ?: JSONObject()
        // register keys adapters by their network, so a repeated start replaces them instead of
        // adding more.
        for (adapter in listOf(UnityAdapter(), VungleAdapter(), PangleAdapter())) {
            adapter.settings = networks.optJSONObject(adapter.network) ?: JSONObject()
            adapterManager.register(adapter)
        }
        SdkState.instance.phase = 4
    }

    fun isDebugEnabled(): Boolean = debug

    fun isPreloadEnabled(): Boolean = preload

    fun isDisabled(): Boolean = disabled

    fun connectivity(): NetworkState = NetworkState

    fun settings(): AdSettings = AdSettings

    fun stats(): AdStats = stats

    /**
     * The stats are returned only while the state's phase is the value that start set.
     */
    fun sessionTracker(): AdStats? = if (SdkState.instance.phase() == 4) stats else null

    fun eventQueue(): EventReporter = events

    fun activityTracker(): ActivityTracker = activities

    fun isPaused(): Boolean = activities.paused

    /** While the app is in the background a request waits and runs again on its return. */
    fun isRequestPostponed(r: Runnable): Boolean {
        // When not paused, the caller runs the request now. When paused, the request is kept once
        // and the caller must not run it.
        if (!isPaused()) return false
        if (!postponed.contains(r)) postponed.add(r)
        return true
    }

    internal fun runPostponed() {
        // The list is copied and cleared before scheduling, so a task that is postponed again
        // lands in the fresh list.
        val tasks = postponed.toList()
        postponed.clear()
        tasks.forEach { Scheduler.schedule(it) }
    }

    /**
     * Throws when no activity is current or the current one is finishing.
     */
    fun getRootView(): View =
        (activities.currentActivity() ?: throw ActivityNotFoundException()).window.decorView

    fun getMinRefreshDelay(): Int = 0

    internal fun recordImpressionStats(data: AdImpressionData, type: String) {
        // The revenue is added as reported, and the given type becomes the event's zone.
        stats.impressions++
        stats.revenue += data.revenue
        events.report(data, "Impression", type)
    }
}

class AdapterManager {
    private val adapters = HashMap<String, NetworkAdapter>()

    fun register(adapter: NetworkAdapter) {
        adapters[adapter.network] = adapter
    }

    fun getAdapter(network: String): NetworkAdapter? = adapters[network]
}

/** Counts of the app's session: impressions, revenue, shows ended and failures per type. */
class AdStats {
    internal var multiplier = 1.0
    var impressions = 0
    var revenue = 0.0
    var finished = 0
    val failures = ArrayList<String>()

    fun revenueMultiplier(): Double = multiplier

    fun recordFailure(type: String, message: String) {
        failures.add("$type: $message")
    }

    fun onAdFinished() {
        finished++
    }
}

/** The reported ad events, as "zone network action". */
class EventReporter {
    val events = ArrayList<String>()

    fun report(ad: adsapi.AdImpression, action: String, zone: String) {
        events.add("$zone ${ad.network} $action")
    }
}

/** Follows the app's activities: the current one, and whether the app went to the background. */
class ActivityTracker : Application.ActivityLifecycleCallbacks {
    private var current: WeakReference<Activity>? = null
    private var resumed = 0
    var paused = false
        private set

    fun currentActivity(): Activity? = current?.get()?.takeUnless { it.isFinishing }

    override fun onActivityCreated(activity: Activity, state: Bundle?) {
        current = WeakReference(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        current = WeakReference(activity)
        // A missing package in the launcher check is ignored, so tracking goes on.
        try {
            AdActivityHelper.checkLauncherRestart(activity)
        } catch (e: PackageManager.NameNotFoundException) {
        }
    }

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
        // Postponed requests run only on the first resume after the app went to the background.
        resumed++
        if (paused) {
            paused = false
            AdServices.runPostponed()
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Counts resumed activities without dropping below zero, and sets paused when the count
        // reaches zero.
        resumed = maxOf(resumed - 1, 0)
        if (resumed == 0) paused = true
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Only the current activity is cleared, so a newer activity stays current when an older
        // one is destroyed.
        if (current?.get() === activity) current = null
    }
}
