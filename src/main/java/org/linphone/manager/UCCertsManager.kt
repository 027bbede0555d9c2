package org.linphone.manager

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import java.io.File
import java.io.IOException

import org.linphone.manager.http.HttpFacade
import org.linphone.newstyle.util.Logger
import org.linphone.newstyle.util.UnzipUtils

/**
 * The SIP TLS certificate bundle the PBX serves as a zip (/mobile/certificate/android). It is
 * unpacked into the files directory; the core reads the TLS client key there by name at each
 * registration (LinphoneManager hands it Utility.getTlsKeyDataFilePath).
 */
object UCCertsManager {
    private const val TAG = "[UCCertsManager]"

    /** The server's certificate version of the last check, downloaded again by the retry dialog. */
    var retryCertVer: Long = 0L
    private var onUpdateListener: ((Boolean) -> Unit)? = null

    fun setOnUpdateListener(listener: (Boolean) -> Unit) {
        onUpdateListener = listener
    }

    /**
     * Downloads the zip through HttpService and unpacks it. The result reaches the listener on the
     * main thread, so a listener set right after this call still hears it.
     */
    fun downloadLatestCerts(context: Context) {
        val appContext = context.applicationContext
        HttpFacade.getCertificate(appContext, object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                val isSuccess = resultCode == HttpFacade.ACTION_CODE_SUCCESS &&
                        unpack(appContext, File(resultData.getString(HttpFacade.KEY_RESPONSE)))
                onUpdateListener?.invoke(isSuccess)
            }
        })
    }

    private fun unpack(context: Context, zip: File): Boolean = try {
        UnzipUtils.unzip(zip, context.filesDir.path)
        FileHandler.isAllCertsExists(context)
    } catch (e: IOException) {
        Logger.e(TAG, "unzip failed: " + e.message)
        false
    }

    enum class FileHandler(private val fileName: String, private val isCert: Boolean) {
        ZIPPED_FILE("certs.zip", false), ABUC_KEY("abuc_key.pem", true), ABUC_CA("abuc_ca.pem", true);

        fun getFile(context: Context): File = File(context.filesDir, fileName)
        fun getLatestName(): String = fileName
        fun delete(context: Context) { getFile(context).delete() }

        companion object {
            fun deleteAll(context: Context) { values().forEach { it.delete(context) } }

            fun isAllCertsExists(context: Context): Boolean =
                values().filter { it.isCert }.all { it.getFile(context).exists() }

            /** Removes the certificate files an earlier bundle left under other names. */
            fun deletePreviousCerts(context: Context) {
                val current = values().map { it.fileName }
                context.filesDir.listFiles { f -> f.name.endsWith(".pem") && f.name !in current }
                    ?.forEach { it.delete() }
            }
        }
    }

    /** Stored certificate versions: not above SERVER_NOT_SUPPORT means no bundle is used. */
    enum class CertVerFlag(val status: Long) {
        SERVER_NOT_SUPPORT(0L), NOT_REGISTER_SUCCESS_YET(-1L)
    }
}
