/*
 * Reports whether the active network is connected, using the app context that AdServices holds.
 */
package com.velvovik.sdk.base

import android.content.Context
import android.net.ConnectivityManager
import com.velvovik.internal.services.AdServices

/** Whether the device has a connected network. */
object NetworkState {
    @Suppress("DEPRECATION")
    fun isOnline(): Boolean {
        // A missing connectivity service or no active network both yield false.
        val manager = AdServices.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
