/*
 * Carries one listener callback to the main thread. post stores an id and argument and enqueues
 * this runnable, and run maps the id to a ContentListener method. Each instance holds only the
 * last id and argument posted.
 */
package com.velvovik.internal.content

import adsapi.AdImpression
import adsapi.ContentListener
import adsapi.ImpressionListener
import android.util.Log
import com.velvovik.sdk.base.MainThread

internal class CallbackRunnable(
    private val callbackTarget: ContentListener?
) : Runnable {
    private var callbackId: Int = -1
    private var callbackArg: Any = Unit

    /**
     * With no target, the id is stored but nothing is enqueued.
     */
    fun post(id: Int, arg: Any = Unit) {
        callbackId = id
        callbackArg = arg
        if (callbackTarget == null) return
        MainThread.dispatcher.post(this)
    }

    override fun run() {
        val target = callbackTarget ?: return
        dispatchCallback(target, callbackId, callbackArg)
    }

    companion object {
        @JvmStatic
        private fun dispatchCallback(target: ContentListener, id: Int, arg: Any) {
            try {
                // Ids 4 and 7 chain two dispatches, each with its own catch, so a throw in the
                // first still lets the second run. Unknown ids do nothing. Ids 3 and 4 need a
                // String arg, and 5 to 7 need an AdImpression.
                when (id) {
                    0 -> target.onClicked()
                    1 -> target.onComplete()
                    2 -> target.onClosed()
                    3 -> target.onShowFailed(arg as String)
                    4 -> {
                        dispatchCallback(target, 3, arg)
                        dispatchCallback(target, 2, arg)
                    }
                    5 -> target.onShown(arg as AdImpression)
                    // This is skipped silently when the listener is not an ImpressionListener.
                    6 -> (target as? ImpressionListener)?.onImpression(arg as AdImpression)
                    7 -> {
                        dispatchCallback(target, 5, arg)
                        dispatchCallback(target, 6, arg)
                    }
                }
            } catch (error: Throwable) {
                // Listener exceptions are logged and never rethrown.
                Log.e("CAS.AI", "Callback: $id: ${error.javaClass.name}", error)
            }
        }

    }
}
