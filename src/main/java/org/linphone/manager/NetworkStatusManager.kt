/*
 * Reads the device's connectivity through Android system services and reports it either as log
 * lines or as a ModelNetworkStatus snapshot. Every helper sits in the companion object and takes a
 * Context on each call. Nothing is cached, so each result reflects the moment of the call.
 * logNetworkStats and getModelNetworkStatus query the connectivity, Wi-Fi and telephony services
 * one after another, so their values can come from slightly different moments.
 */
package org.linphone.manager

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log

class NetworkStatusManager {
    companion object {

        /**
         * Wi-Fi state and the mobile generation are logged only when isNetworkConnected returns
         * true; otherwise a single line is logged.
         */
        fun logNetworkStats(context: Context) {
            if (isNetworkConnected(context)) {
                Log.d("NetworkStatsLogger", "Network is connected")
                Log.d("NetworkStatsLogger", "Wi-Fi is ${if (isWifiEnabled(context)) "enabled" else "disabled"}")
                Log.d("NetworkStatsLogger", "Network Type: ${getNetworkType(context)}")
            } else {
                Log.d("NetworkStatsLogger", "Network is not connected")
            }
        }

        fun isNetworkConnected(context: Context): Boolean {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // From API 23 on, the active network's capabilities decide: it counts as connected
            // only if it carries Wi-Fi or cellular transport, so a network using only another
            // transport, such as Ethernet, gives false. Older releases fall back to
            // NetworkInfo.isConnected, where a null NetworkInfo also gives false.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A missing active network or missing capabilities returns false early instead of
                // failing.
                val network = connectivityManager.activeNetwork ?: return false
                val networkCapabilities =
                    connectivityManager.getNetworkCapabilities(network) ?: return false
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            } else {
                val networkInfo = connectivityManager.activeNetworkInfo
                networkInfo?.isConnected == true
            }
        }

        /**
         * Reports whether the Wi-Fi radio is switched on, not whether a Wi-Fi network is carrying
         * traffic.
         */
        private fun isWifiEnabled(context: Context): Boolean {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            return wifiManager.isWifiEnabled
        }

        /**
         * Maps the telephony data network type to a generation label; for example,
         * NETWORK_TYPE_LTE gives "4G" and NETWORK_TYPE_EVDO_B gives "3G". Any type not listed
         * gives "Unknown". The active network is not consulted, so a cellular label can be
         * returned while Wi-Fi is in use.
         */
        private fun getNetworkType(context: Context): String {
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val networkType = telephonyManager.networkType
            return when (networkType) {
                TelephonyManager.NETWORK_TYPE_1xRTT,
                TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_GPRS,
                TelephonyManager.NETWORK_TYPE_IDEN,
                TelephonyManager.NETWORK_TYPE_EDGE -> "2G"
                TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_EHRPD,
                TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_EVDO_A,
                TelephonyManager.NETWORK_TYPE_EVDO_B -> "3G"
                TelephonyManager.NETWORK_TYPE_LTE -> "4G"
                TelephonyManager.NETWORK_TYPE_NR -> "5G"
                else -> "Unknown"
            }
        }

        fun getModelNetworkStatus(context: Context): ModelNetworkStatus {
            return ModelNetworkStatus(
                isNetworkConnected = isNetworkConnected(context),
                isWifiEnabled = isWifiEnabled(context),
                networkType = getNetworkType(context)
            )
        }
    }

    /**
     * Mutable snapshot filled by getModelNetworkStatus. getInfo renders it as an empty line
     * followed by three numbered lines, one per field.
     */
    data class ModelNetworkStatus(
        var isNetworkConnected: Boolean,
        var isWifiEnabled: Boolean,
        var networkType: String
    ) {
        fun getInfo(): String = buildString {
            appendLine()
            appendLine("1. 網路連線: $isNetworkConnected")
            appendLine("2. WiFi 連線: $isWifiEnabled")
            appendLine("3. 行動網路類型(3G, 4G, 5G): $networkType")
        }
    }
}
