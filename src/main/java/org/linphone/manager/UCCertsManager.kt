package org.linphone.manager

import android.content.Context
import java.io.File

/**
 * The SIP TLS certificate bundle. TODO(skeleton)
 */
object UCCertsManager {
    var retryCertVer: Long = 0L
    private var onUpdateListener: ((Boolean) -> Unit)? = null

    fun setOnUpdateListener(listener: (Boolean) -> Unit) {
        onUpdateListener = listener
    }

    fun downloadLatestCerts(context: Context) {
        // TODO(skeleton)
    }

    enum class FileHandler(private val fileName: String) {
        ZIPPED_FILE("certs.zip"), ABUC_KEY("key.pem");

        fun getFile(context: Context): File = File(context.filesDir, fileName)
        fun getLatestName(): String = fileName
        fun delete(context: Context) { getFile(context).delete() }

        companion object {
            fun deleteAll(context: Context) { values().forEach { it.delete(context) } }
            fun isAllCertsExists(context: Context): Boolean = false // TODO(skeleton)
            fun deletePreviousCerts(context: Context) { } // TODO(skeleton)
        }
    }

    enum class CertVerFlag(val status: Long) {
        SERVER_NOT_SUPPORT(0L), NOT_REGISTER_SUCCESS_YET(-1L)
    }
}
