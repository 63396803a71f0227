package com.velvovik.mediation

import adsapi.AdSize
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
        // Converts dp to pixels: a 320x50 size at density 2.0 gives 640x100 px.
        val density = context.resources.displayMetrics.density
        // Any other sizeId falls back to a standard banner.
        val size = when (sizeId) {
            2 -> AdSize.MEDIUM_RECTANGLE
            1 -> AdSize.LEADERBOARD
            else -> AdSize.BANNER
        }
        return FrameLayout.LayoutParams(
            (size.width * density).toInt(), (size.height * density).toInt(), Gravity.CENTER
        )
    }

    open fun create() {}

    open fun resume() {}

    open fun pause() {}

    open fun impressionComplete() {}
}
