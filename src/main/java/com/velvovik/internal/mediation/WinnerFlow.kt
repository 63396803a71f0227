/*
 * Runs one ad content's load under the SDK's load timeout. startLoad drops any earlier load, marks
 * the content loading, arms a timer and then requests the ad. The timer fails the content only
 * while it is still the one held, so cancel must follow a finished load.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.services.AdServices
import com.velvovik.mediation.AdContent
import com.velvovik.sdk.base.MainScheduler
import com.velvovik.sdk.base.ScheduledTask

/** Loads the auction winner's content under the SDK's load timeout (status 40 on timeout). */
internal class WinnerFlow {
    private var content: AdContent? = null
    private var task: ScheduledTask? = null

    fun isActive(): Boolean = content != null

    fun startLoad(content: AdContent) {
        cancel()
        this.content = content
        content.statusCode = 2
        task = MainScheduler.schedule(AdServices.loadTimeout.toLong()) {
            task = null
            if (this.content === content) {
                content.statusCode = 40
                content.error = "Timeout"
                content.loadListener?.onAgentFailed(content)
            }
        }
        try {
            content.requestAd()
        } catch (e: Throwable) {
            // A request that throws fails at once, and the 360000 ms delay keeps the unit from
            // retrying for six minutes.
            content.onRequestFailed(e.toString(), 0, 360000)
        }
    }

    fun cancel() {
        task?.cancel()
        task = null
        content = null
    }
}
