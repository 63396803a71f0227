package com.velvovik

import adsapi.AdImpression
import adsapi.AdType
import android.app.Activity
import android.os.Looper
import com.velvovik.sdk.AdLoadCallback
import com.velvovik.sdk.MediationManager
import adsapi.AdCallbacks
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the SDK from a config as an app would, and records what the app hears. */
object TestSdk {
    fun start(config: String): MediationManager =
        MediationManager.initialize(RuntimeEnvironment.getApplication(), config)

    fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Runs the main looper, moving the clock on by [ms]. */
    fun idle(ms: Long = 0) {
        // Robolectric's paused looper runs every task due within the next ms. idle() runs only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Runs the looper until [ok] holds, for at most 5 s of real time (answers from other threads). */
    fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // The real sleep lets other threads, such as the bid server, answer, while each round
        // moves the looper on 50 ms.
        while (!ok() && System.currentTimeMillis() < end) { idle(50); Thread.sleep(20) }
        // Asserting at the end makes a timeout fail the test instead of passing silently.
        assertTrue(ok())
    }
}

/** Every callback as one line, in order. */
class Recorder : AdCallbacks, AdLoadCallback {
    val events = mutableListOf<String>()
    /**
     * Holds the ad from the latest onShown or onImpression.
     */
    var last: AdImpression? = null

    override fun onAdLoaded(type: AdType) { events += "loaded $type" }
    override fun onAdFailedToLoad(type: AdType, error: String) { events += "failed $type $error" }
    override fun onShown(ad: AdImpression) { last = ad; events += "shown ${ad.network}" }
    override fun onImpression(ad: AdImpression) { last = ad; events += "impression ${ad.network}" }
    override fun onShowFailed(message: String) { events += "showFailed $message" }
    override fun onClicked() { events += "clicked" }
    override fun onComplete() { events += "complete" }
    override fun onClosed() { events += "closed" }
}
