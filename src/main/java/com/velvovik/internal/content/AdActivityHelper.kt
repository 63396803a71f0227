/*
 * Helpers for the ad currently on screen, working through the shared static state of
 * AdDisplayContent. getRefreshDelay combines the service minimum with the time left before the
 * next show is allowed. checkLauncherRestart schedules a failure of the current ad when a
 * single-task launcher activity is relaunched while services are paused. restartLauncherAd carries
 * out that failure only if the same ad is still current.
 */
package com.velvovik.internal.content

import adscore.AdSettings
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.util.Log
import com.velvovik.internal.getActivityInfo
import com.velvovik.internal.services.AdServices
import com.velvovik.mediation.Agent
import com.velvovik.sdk.base.MainScheduler
import kotlin.math.max

object AdActivityHelper {

    /**
     * Example: with a 30-second timeout and the last show 10 seconds ago, nextDelay is 20000 ms,
     * so the result is the larger of that and the minimum. Once the timeout has passed, the
     * minimum is returned unchanged.
     */
    fun getRefreshDelay(): Int {
        var delay = AdServices.getMinRefreshDelay()
        val timeout = AdSettings.timeout()
        if (timeout > 0) {
            val nextDelay = AdDisplayContent.lastShownTime.get() + timeout * 1000L -
                    System.currentTimeMillis()
            if (nextDelay > 0) delay = max(delay, nextDelay.toInt())
        }
        return delay
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun checkLauncherRestart(activity: Activity) {
        // Any earlier scheduled restart is dropped on every call, even when no new one is
        // scheduled afterwards.
        AdDisplayContent.pendingTask?.cancel()
        AdDisplayContent.pendingTask = null
        val content = AdDisplayContent.currentInstance ?: return
        if (!AdServices.isPaused()) {
            return
        }
        val intent = activity.intent ?: return
        val categories = intent.categories ?: return
        if (!categories.contains(Intent.CATEGORY_LAUNCHER)) {
            return
        }
        val activityInfo = activity.getActivityInfo()
        if (activityInfo.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
            return
        }
        // The handle is kept in pendingTask so the next call, or the task itself, can clear it.
        AdDisplayContent.pendingTask = MainScheduler.schedule(
            2000
        ) { restartLauncherAd(content) }
    }

    private fun restartLauncherAd(ad: AdDisplayContent) {
        // Does nothing for an ad that is no longer the current instance, so a stale task has no
        // effect.
        if (ad == AdDisplayContent.currentInstance) {
            AdDisplayContent.pendingTask = null
            Log.println(Log.ERROR, "CAS.AI", "${ad.getController().adUnitId}: " +
                    "Restart launcher activity so impression failed")

            // The agent is read before reset, then passed to onAgentFinished after notifyShowFailed.
            val agent = ad.currentAgent
            ad.reset()
            ad.notifyShowFailed(0, "LauncherRestart")
            ad.onAgentFinished(agent)
        }
    }

    fun getCurrentAgent(): Agent? {
        return AdDisplayContent.currentInstance?.currentAgent
    }
}
