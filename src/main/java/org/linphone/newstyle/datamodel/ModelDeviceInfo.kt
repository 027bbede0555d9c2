/*
 * Collects device, OS, app and network details into one model and renders them as labelled
 * multi-line text. build reads the values from Build, the package manager, Version.getCpuAbis and
 * NetworkStatusManager. getInfo then formats them one field per line.
 */
package org.linphone.newstyle.datamodel

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import org.linphone.manager.NetworkStatusManager
import org.linphone.mediastream.Version

data class ModelDeviceInfo(
    // device info

    var model:String= "", // 裝置型號
    var device:String= "", // 裝置名稱
    var brand:String= "",  // 品牌名稱
    var manufacturer:String= "", // 製造商
    var systemVersion:String= "",   // 系統版本
    var appVersion:String= "",
    var supportABIs: String= "",
    var networkStats: String = ""
) {
    /**
     * Returns the StringBuilder itself rather than a String, and the last line has no trailing
     * newline.
     */
    fun getInfo() = StringBuilder().apply {
        append("設備型號: $model").append("\n")
        append("設備名稱: $device").append("\n")
        append("品牌名稱: $brand").append("\n")
        append("製造商: $manufacturer").append("\n")
        append("系統版本: $systemVersion").append("\n")
        append("應用程式版本: $appVersion").append("\n")
        append("Support ABIs: $supportABIs").append("\n")
        append("網路連線狀態: $networkStats")
    }

    companion object {
        fun build(context: Context): ModelDeviceInfo =
            ModelDeviceInfo(
            model = Build.MODEL, // 裝置型號
            device = Build.DEVICE,
            brand = Build.BRAND,
            manufacturer = Build.MANUFACTURER,
            systemVersion = getSystemVersion(),
            appVersion = getAppVersion(context),
            supportABIs = getSupportABIs(),
            networkStats = getNetworkStat(context)
        )

        // SDK level -> Android major version
        private val androidVersionBySdk: Map<Int, Int> =
            listOf(1..4, 5..10, 11..13, 14..20, 21..22, 23..23, 24..25, 26..27, 28..28, 29..29, 30..30, 31..32, 33..33, 34..34, 35..35).run {
                // Each range's list index plus one becomes the Android version, so SDK 23 (the
                // sixth range) maps to 6, and SDK 31 or 32 maps to 12.
                flatMapIndexed { androidIndex, sdkRange -> sdkRange.map { it to androidIndex+1 } }
            }.toMap()
        /**
         * For SDK 34 this joins 34 and 14 into "SDK:34, Android14". An unlisted level such as 36
         * gives "SDK:36, AndroidNewest (36)".
         */
        private fun getSystemVersion() = Build.VERSION.SDK_INT.run {
            listOf(this, androidVersionBySdk[this] ?: "Newest ($this)")
        }.joinToString(prefix = "SDK:", separator = ", Android")

        private fun getAppVersion(context: Context): String {
            val packageInfo:PackageInfo?  = context.packageManager?.getPackageInfo(
                context.packageName, 0)
            // A null package manager leaves packageInfo null, so the result reads "null(null)".
            return "${packageInfo?.versionName}(${packageInfo?.versionCode})"
        }

        private fun getSupportABIs(): String {
            // The fold puts a space before each ABI and a comma before every ABI after the first,
            // so ["a","b"] yields " a, b" with a leading space.
            return Version.getCpuAbis()
                .fold(""){ origin, abi ->
                    val prefix = origin.takeIf { it.isNotEmpty() }?.run { "$origin," } ?: ""
                    "$prefix $abi"
            }
        }
        private fun getNetworkStat(context: Context) = NetworkStatusManager.getModelNetworkStatus(context).getInfo()
    }
}
