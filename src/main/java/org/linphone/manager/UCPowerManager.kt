/*
 * Reads power-saving state from the system PowerManager and formats it as a text summary; each
 * call looks the service up again.
 */
package org.linphone.manager

import android.content.Context
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.PowerManager

class UCPowerManager {
    companion object {
        private fun getSystemPowerManager(context: Context): PowerManager {
            return context.getSystemService(Context.POWER_SERVICE) as PowerManager
        }

        fun isPowerSaveMode(context: Context): Boolean {
            return getSystemPowerManager(context).isPowerSaveMode
        }

        fun locationPowerSaveMode(context: Context): Int {
            return getSystemPowerManager(context).locationPowerSaveMode
        }

        fun isLowPowerStandbyEnabled(context: Context): Boolean {
            return getSystemPowerManager(context).isLowPowerStandbyEnabled
        }

        /**
         * Lines for newer fields are added only on supported versions: low power standby from API
         * 33, and location mode from API 28 as a raw int with no trailing newline, so on API 30
         * the text has two lines.
         */
        fun getInfo(context: Context): String {
            return StringBuilder().apply {
                append("isPowerSaveMode: ${isPowerSaveMode(context)}" + "\n")
                if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) append("isLowPowerStandbyEnabled: ${isLowPowerStandbyEnabled(context)}" + "\n")
                if (SDK_INT >= Build.VERSION_CODES.P) append("locationPowerSaveMode: ${locationPowerSaveMode(context)}")
            }.toString()
        }

    }


}
