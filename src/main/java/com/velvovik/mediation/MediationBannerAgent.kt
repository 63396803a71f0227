package com.velvovik.mediation

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import java.util.concurrent.atomic.AtomicBoolean

/** A banner network's agent: its view, its size (0 banner, 1 leaderboard, 2 MREC) and refresh. */
abstract class MediationBannerAgent(placementId: String) : MediationAgent(placementId) {

    abstract val view: View?

    var sizeId = 0

    /** False for a network that refreshes its banner itself. */
    var refreshable = true

    /** While set, refresh ticks are not counted. */
    val refreshPaused = AtomicBoolean(false)

    fun createLayoutParams(): FrameLayout.LayoutParams {
        val density = context.resources.displayMetrics.density
        val (width, height) = when (sizeId) {
            2 -> 300 to 250
            1 -> 728 to 90
            else -> 320 to 50
        }
        return FrameLayout.LayoutParams(
            (width * density).toInt(), (height * density).toInt(), Gravity.CENTER
        )
    }

    open fun create() {}

    open fun resume() {}

    open fun pause() {}

    open fun impressionComplete() {}
}
