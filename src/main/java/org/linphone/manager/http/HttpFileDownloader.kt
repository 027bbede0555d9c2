/*
 * Downloads one URL over HTTPS to a local file on its own thread, which starts as soon as the
 * object is constructed. The connection comes from HttpSecureHandler, the body is streamed into
 * the file, and the listener's callbacks run on that background thread.
 */
package org.linphone.manager.http

import android.util.Pair

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 在后台线程中将文件下载到指定路径，
 * 并通过 OnDownloadListener 回调结果。
 * */
class HttpFileDownloader(private val downloadUrl: String, private val destinationPath: String, private val headers: Array<Pair<String, String>>, private val onDownloadListener: OnDownloadListener) {

    /**
     * Bytes read per loop pass, and the connect and read timeouts in milliseconds (15 * 1000 =
     * 15000).
     */
    companion object {
        const val DEFAULT_BUFFER_SIZE = 8192
        const val TIME_OUT = 15 * 1000
    }

    interface OnDownloadListener {
        fun onCompleted(code: Int, message: String, file: File)
        fun onError(code: Int, errorMessage: String)
    }

    init {
        Thread {
            try {
                startDownload()
            } catch (e: Exception) {
                // Any thrown exception is reported with code -1; an exception whose message is
                // null reaches no callback.
                e.message?.let {
                    onDownloadListener.onError(-1, it)
                }
            }
        }.start()
    }

    @Throws(IOException::class)
    private fun startDownload() {
        val url = URL(downloadUrl)
        // createConnection casts to HttpsURLConnection, so a plain http URL ends up in the catch
        // above as code -1.
        val connection = HttpSecureHandler.createConnection(url).apply {
            requestMethod = "GET"
            connectTimeout = TIME_OUT
            readTimeout = TIME_OUT
            headers.forEach {
                setRequestProperty(it.first, it.second)
            }
        }

        var actionCode = connection.responseCode
        var message = connection.responseMessage

        // Any code other than 200, including other 2xx codes, goes to onError with the server's
        // message.
        if (actionCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect()
            onDownloadListener.onError(actionCode, message)
            return
        }

        val file = File(destinationPath)
        // Opened in overwrite mode, so an existing file at the path is truncated.
        val stream = FileOutputStream(file, false)
        val inputStream = connection.inputStream
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)

        try {
            while (true) {
                val length = inputStream.read(buffer)
                // read returns -1 at end of stream, which ends the loop.
                if (length <= 0) break
                stream.write(buffer, 0, length)
            }

            stream.flush()
        } finally {
            stream.close()
            connection.disconnect()
        }
        onDownloadListener.onCompleted(actionCode, message, file)
    }
}
