package com.velvovik.internal.bidding

import android.util.Log

object BiddingLog {
    /** Prints "[tag][message]" at the given priority under the log tag. */
    fun log(tag: String, message: String, priority: Int, logTag: String) {
        // No separator is added: tag and message are joined as given.
        Log.println(priority, logTag, tag + message)
    }
}
