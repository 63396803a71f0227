/*
 * Drives the SDK end to end inside a Robolectric unit test. It initialises MediationManager with
 * an inline JSON config, loads and shows an interstitial, then places, loads and destroys a
 * banner. The main looper is paused under Robolectric, so nothing posted to it runs until runFor
 * advances simulated time. The order of calls matters: the load listener is set before load, show
 * comes after a pause for the load, and the banner is attached to the activity before it loads.
 */
package example

import adsapi.AdImpression
import adsapi.AdSize
import adsapi.AdType
import adsapi.ContentListener
import android.app.Activity
import android.os.Looper
import com.velvovik.internal.impl.AdViewListener
import com.velvovik.internal.impl.BannerContainer
import com.velvovik.sdk.AdLoadCallback
import com.velvovik.sdk.MediationManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A small app run under Robolectric: it starts the SDK, shows an interstitial and places a banner. */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    /**
     * Two networks each carry their own ids. The interstitial waterfall lists Pangle then Unity
     * with their cpm values, and the banner waterfall lists Unity alone.
     */
    private val config = """
        {"id": "example", "networks": {
            "Unity": {"GameID": "1234567", "inter_Id": "Interstitial_Android", "banner_Id": "Banner_Android"},
            "Pangle": {"AppID": "8025677", "inter_Id": "980088188"}},
         "Interstitial": {"waterfall": [
            {"net": "Pangle", "lvl": 1, "cpm": 4.0}, {"net": "Unity", "lvl": 0, "cpm": 2.5}]},
         "Banner": {"waterfall": [{"net": "Unity", "cpm": 1.2}]}}"""

    private fun print(line: String) = println("example: $line")

    /**
     * Advances the paused main looper by ms of simulated time and runs every task that falls due
     * in that span. For example, runFor(100) runs tasks posted with delays of up to 100 ms.
     */
    private fun runFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun run() {
        val manager = MediationManager.initialize(RuntimeEnvironment.getApplication(), config)
        val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Set before load so that the load result of every ad type reaches this listener.
        manager.listener = object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) = print("$type loaded")
            override fun onAdFailedToLoad(type: AdType, error: String) = print("$type failed: $error")
        }
        manager.load(AdType.Interstitial)
        // Gives the interstitial load 100 ms of simulated time before show is called.
        runFor(100)
        // AdCallbacks joins ContentListener and ImpressionListener, so this object also hears
        // onImpression.
        manager.show(AdType.Interstitial, activity, object : adsapi.AdCallbacks {
            override fun onShown(ad: AdImpression) = print("interstitial shown by ${ad.network}")
            override fun onImpression(ad: AdImpression) =
                print("interstitial impression, ${ad.network}, revenue cpm ${ad.cpm}")
            override fun onShowFailed(message: String) = print("interstitial show failed: $message")
            override fun onClicked() = print("interstitial clicked")
            override fun onComplete() = print("interstitial complete")
            override fun onClosed() = print("interstitial closed")
        })
        runFor(2000)

        val banner: BannerContainer = manager.createBanner(activity, AdSize.BANNER)
        banner.setAdListener(object : AdViewListener {
            override fun onAdViewPresented(view: BannerContainer, info: AdImpression) =
                print("banner presented by ${info.network}, size ${view.getSize().width}x${view.getSize().height}")
            override fun onAdViewClicked(view: BannerContainer) = print("banner clicked")
        })
        // Attaching the container first makes its visibility VISIBLE, so a loaded banner is
        // attached at once instead of held hidden.
        activity.setContentView(banner)
        // Does nothing if the manager has banners disabled; otherwise it marks the container as
        // loading and starts its controller.
        banner.load()
        runFor(1000)
        // Detaches the shown content and drops the container's reference to it.
        banner.destroy()
    }
}
