package com.velvovik.internal

import android.app.Activity
import android.content.pm.ActivityInfo
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.velvovik.mediation.MediationAgent

/** Holds one reference that its owner may swap or clear. */
class AdReferenceHolder<T>(var ref: T?)

object AgentHelper {
    /** The message an app gets for a status or error code. */
    fun getStatusText(code: Int): String = when (code) {
        0 -> "Internal error"
        2 -> "No internet connection detected"
        // 1001 also reads as No Fill.
        3, 1001 -> "No Fill"
        4 -> "Timeout"
        6 -> "Invalid configuration"
        1002 -> "Manager is disabled"
        2002 -> "Ad already displayed"
        2003 -> "Application is not foreground"
        else -> "Error code $code"
    }
}

object LogHelper {
    fun logError(error: Throwable, prefix: String, tag: String, cause: Throwable) {
        // The message is prefix followed by the error; cause supplies the stack trace.
        Log.e(tag, prefix + error, cause)
    }
}

/** A failed unit's status (30 + code) back to its error code; a timeout is 4. */
fun Int.toErrorCode(): Int = when (this) {
    in 30..39 -> this - 30
    // 40 is the timeout status; 30 to 39 carry the code in the last digit, e.g. 36 gives 6.
    40 -> 4
    else -> 0
}

/**
 * Throws NameNotFoundException when the activity isn't declared in the manifest.
 */
fun Activity.getActivityInfo(): ActivityInfo = packageManager.getActivityInfo(componentName, 0)

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

/** Drops the agent's listeners and disposes its ad; a failing dispose is only logged. */
fun MediationAgent.safeDestroy() {
    // Listeners are dropped first, so callbacks raised while disposing reach no one.
    contentListener = null
    loadListener = null
    try {
        disposeAd()
    } catch (e: Throwable) {
        warning("Destroy failed: $e")
    }
}
