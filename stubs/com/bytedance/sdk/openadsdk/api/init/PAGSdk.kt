// Stand-in for the Pangle SDK: configuration and initialization.
package com.bytedance.sdk.openadsdk.api.init

import android.content.Context
import android.os.Handler
import android.os.Looper

class PAGConfig(val appId: String)

interface PAGInitCallback {
    fun success()
    fun fail(code: Int, msg: String)
}

object PAGSdk {
    @Volatile
    private var initialized = false

    /**
     * The context is ignored and only a blank app id fails, while the real SDK needs the context.
     */
    fun init(context: Context, config: PAGConfig, callback: PAGInitCallback) {
        Handler(Looper.getMainLooper()).post {
            if (config.appId.isBlank()) {
                callback.fail(4000, "app id is empty")
            } else {
                initialized = true
                callback.success()
            }
        }
    }

    fun isInitSuccess(): Boolean = initialized
}
