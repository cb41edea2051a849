/*
 * Reports the active network's kind and the mobile data network type as plain strings.
 */
package com.taptap.sdk.kit.internal.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager

object NetworkUtil {

    /** "wifi", "mobile", "ethernet", or "none" when the device has no network. */
    @SuppressLint("MissingPermission")
    fun getConnectedType(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // No connectivity service, no active network, or a refused permission all give null
        // capabilities, and so "none".
        val capabilities = try {
            manager?.getNetworkCapabilities(manager.activeNetwork)
        } catch (e: SecurityException) {
            null
        } ?: return "none"
        return when {
            // Transports are checked in this order, so a network with both Wi-Fi and cellular
            // reports wifi. Any other transport reports none.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "none"
        }
    }

    /** The mobile network type as TelephonyManager numbers it; null without the permission. */
    @SuppressLint("MissingPermission")
    fun getNetworkType(context: Context): String? = try {
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.dataNetworkType?.toString()
    } catch (e: SecurityException) {
        // No telephony service also gives null, through the safe calls.
        null
    }
}
