package com.beldatec.dni

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.CookieManager
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.charset.Charset
import java.util.TreeMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/**
 * Posts [params] URL-encoded to [url] once, on first use of a response getter. Cookies that the
 * servers set are kept for the process and sent back to them, as a browser does through a login.
 */
class HTTPClient(private val url: String, private val params: Map<String, String>) : HTTPBase() {
    private var sslSocketFactory: SSLSocketFactory? = null
    private var requestProperties: Map<String, String> = emptyMap()
    private var body: ByteArray? = null

    fun setSSLSocketFactory(sslSocketFactory: SSLSocketFactory?) {
        this.sslSocketFactory = sslSocketFactory
    }

    fun setRequestProperties(requestProperties: Map<String, String>) {
        this.requestProperties = requestProperties
    }

    @Throws(IOException::class)
    private fun fetch(): ByteArray {
        body?.let { return it }
        val uri = URI(url)
        val conn = URL(url).openConnection() as HttpURLConnection
        if (conn is HttpsURLConnection) sslSocketFactory?.let { conn.sslSocketFactory = it }
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset.name())
        requestProperties.forEach { (name, value) -> conn.setRequestProperty(name, value) }
        cookies.get(uri, emptyMap())["Cookie"]?.takeIf { it.isNotEmpty() }?.let { conn.setRequestProperty("Cookie", it.joinToString("; ")) }
        ToolBox.writePostDataToStream(conn.outputStream, params, charset)
        val code = conn.responseCode
        headers = TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER).apply { conn.headerFields.forEach { (k, v) -> if (k != null) put(k, v) } }
        cookies.put(uri, headers)
        ToolBox.getEncondingFromHeaders(headers)?.let { charset = it }
        val stream = if (code >= HttpURLConnection.HTTP_BAD_REQUEST) conn.errorStream else conn.inputStream
        body = stream?.let { ToolBox.streamToByteArray(it) } ?: ByteArray(0)
        lastResponseCode = code
        return body!!
    }

    override val byteArrayResponse: ByteArray?
        get() = fetch()

    override val response: Int
        get() = fetch().let { lastResponseCode }

    override val streamResponse: InputStream
        get() = ByteArrayInputStream(fetch())

    override val stringResponse: String?
        get() = getStringResponse(null)

    override fun getStringResponse(charset: Charset?): String? = String(fetch(), charset ?: this.charset)

    companion object {
        /** The cookie jar of every HTTPClient; CookiePolicyHandler accepts and records each cookie. */
        @JvmField
        val cookies = CookieManager(null, CookiePolicyHandler())
    }
}
