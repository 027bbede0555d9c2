/*
 * Opens an HTTPS connection for a URL and, when the class named by CLASS_HTTP_TRUST_ALL_CONNECTION
 * can be loaded, lets its CLASS_METHOD method replace the connection. The class and method are
 * found by reflection at call time.
 */
package org.linphone.manager.http

import java.io.IOException
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import org.linphone.newstyle.util.Logger

/**
 * 该方法包含了判断SSL链接的分支逻辑
 * 当使用了忽略证书的SSL链接自动使用对应的方法
 * 其余的直接调用原本的正常的签名证书的SSL链接方案
 * */
class HttpSecureHandler {
    companion object {
        private const val TAG = "[HttpSecureHandler]"

        private const val CLASS_HTTP_TRUST_ALL_CONNECTION = "org.linphone.manager.http.HttpsTrustAllConnection"
        private const val CLASS_METHOD = "addTrustAllCerts"

        @Throws(IOException::class)
        fun createConnection(url: URL): HttpsURLConnection {
            // A non-HTTPS URL fails this cast, and the exception reaches the caller because it is
            // outside the try.
            var connection = url.openConnection() as HttpsURLConnection
            try {
                val c = Class.forName(CLASS_HTTP_TRUST_ALL_CONNECTION)
                val instance = c.getDeclaredConstructor().newInstance()
                val method = c.getMethod(CLASS_METHOD, HttpsURLConnection::class.java)
                connection = method.invoke(instance, connection) as HttpsURLConnection
                Logger.i(TAG, "createConnection(), \nClass: $c\nInstance: $instance\nMethod: $method\nResult: $connection")
            } catch (e: Exception) {
                Logger.i(TAG, "createConnection(), Create AllTrust Connection Failed, Error: $e")
            }
            return connection
        }
    }
}
