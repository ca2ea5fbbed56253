/*
 * Sends one POST over mutual TLS with a JSON body {"id": ...} built from cmd. It returns the HTTP
 * status code, or an app-side code: 595 when the token cannot be turned into hex, 596 when no mTLS
 * socket factory is configured, and 600 when the exchange throws.
 */
package com.beldatec.dniwallet

import java.net.URL
import java.util.concurrent.TimeUnit

import javax.net.ssl.HttpsURLConnection

fun mtlRequest(cmd: String): Int {

    // Every "[TOKEN]" in cmd is replaced with the hex form of App.notifyToken. When that token is
    // null, cmd is sent unchanged.
    var request = cmd
    App.notifyToken?.let {
        try {
            request = request.replace("[TOKEN]", it.tokenToHex())
        } catch (e: Exception) {
            return 595
        }
    }

    initializeSecurityProvider()
    // mTLS_legacy is used only when mTLS is null.
    val mtls = appConfig?.mTLS ?: appConfig?.mTLS_legacy ?: return 596

    try {
        val url = URL("https://api.example/token/token")
        val conn = url.openConnection() as HttpsURLConnection
        conn.setSSLSocketFactory(mtls)
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Ticket", App.notifyToken)
        conn.setRequestProperty("User-Agent", App.userAgent())
        // Both timeouts are 60 s, that is 60000 ms.
        conn.connectTimeout = TimeUnit.SECONDS.toMillis(60).toInt()
        conn.readTimeout = TimeUnit.SECONDS.toMillis(60).toInt()
        val req = "{\"id\": \"$request\"}"
        val os = conn.getOutputStream()
        os.use { it.write(req.toByteArray(Charsets.UTF_8)) }
        val responseCode = conn.getResponseCode()
        conn.getResponseMessage()
        if (responseCode == 200) {
            // The response body is read and discarded
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        }
        conn.disconnect()
        return responseCode
    } catch (e: Exception) {
        // any failure is reported as 600
    }
    return 600
}
