package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper
import android.os.Message

/** A task that a scheduler may still cancel. */
fun interface ScheduledTask {
    fun cancel()
}

/** A repeating main-thread task: it runs again after each delay while it is active. */
interface CancellableTask : Runnable {
    fun isActive(): Boolean
    fun cancel()
    fun setHandler(h: Handler?)
}

/** Runs work on the main looper: posted, delayed, or as a repeating CancellableTask. */
object MainScheduler {
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun dispatchMessage(msg: Message) {
            // The task and its delay are read before dispatch. The task is checked only after it
            // runs, so one that cancels itself during run is not queued again.
            val task = msg.callback as? CancellableTask
            // Each repeat reuses the delay carried in arg1, so a CancellableTask keeps its first
            // interval.
            val delay = msg.arg1
            super.dispatchMessage(msg)
            if (task != null && task.isActive()) repeat(task, delay)
        }
    }

    fun post(task: Runnable) {
        handler.post(task)
    }

    fun postDelayed(delayMs: Int, task: Runnable) {
        handler.postDelayed(task, delayMs.toLong())
    }

    fun schedule(delayMs: Long, block: () -> Unit): ScheduledTask {
        val task = Runnable(block)
        handler.postDelayed(task, delayMs)
        // The handle removes only this runnable, and only if it has not run yet.
        return ScheduledTask { handler.removeCallbacks(task) }
    }

    fun schedule(delayMs: Long, task: CancellableTask) {
        task.setHandler(handler)
        // arg1 is an Int, so the delay must fit in Int milliseconds.
        repeat(task, delayMs.toInt())
    }

    private fun repeat(task: CancellableTask, delayMs: Int) {
        // The message's callback is the task itself, so the handler runs task.run and then the
        // repeat check above.
        val msg = Message.obtain(handler, task)
        msg.arg1 = delayMs
        handler.sendMessageDelayed(msg, delayMs.toLong())
    }
}

object MainThread {
    val dispatcher = MainScheduler
}

/** Runs a request step on the main thread after what is already queued. */
object Scheduler {
    fun schedule(task: Runnable) = MainScheduler.post(task)
}

/** Items taken all at once, oldest first. */
class EventQueue<T> {
    class Node<T>(val value: T, var next: Node<T>?)

    private var head: Node<T>? = null

    @Synchronized
    fun takeAll(): Node<T>? = head.also { head = null }

    @Synchronized
    fun clear() {
        head = null
    }
}
