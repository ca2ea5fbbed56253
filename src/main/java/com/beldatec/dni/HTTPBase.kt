/*
 * Holds state and helpers shared by HTTP client implementations: the charset, the last status
 * code, the response headers, and Java-named accessors that forward to the abstract response
 * getters. lastResponseCode stays at -1 until a subclass records a response. For HTTPClient
 * instances, reading the headers or the last status before then throws an IOException. The
 * companion offers a process-wide switch that limits TLS client signature schemes to RSA PKCS#1
 * variants, and a lookup from status codes to short names.
 */
package com.beldatec.dni

import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.AccessController
import java.security.PrivilegedAction

abstract class HTTPBase {
    /**
     * Defaults to UTF-8, and callers may change it.
     */
    var charset: Charset = StandardCharsets.UTF_8
    /**
     * -1 marks that no response has been recorded yet. The guards in responseHeaders and
     * lastResponse test for this value.
     */
    var lastResponseCode: Int
    var headers: Map<String, List<String>>

    init {
        this.lastResponseCode = -1
        this.headers = emptyMap()
    }

    @get:Throws(IOException::class)
    val responseHeaders: Map<String, List<String>>
        get() {
            // The guard applies only to HTTPClient instances. Other subclasses get the initial
            // empty map when nothing has been recorded.
            if (this.lastResponseCode == -1 && this is HTTPClient) {
                throw IOException("Must get HTTP response first!. See 'get[Stream | String | ByteArray]Response()' available methods.")
            }
            return this.headers
        }

    @get:Throws(IOException::class)
    abstract val byteArrayResponse: ByteArray?

    @get:Throws(IOException::class)
    abstract val response: Int

    @get:Throws(IOException::class)
    abstract val streamResponse: InputStream

    @get:Throws(IOException::class)
    abstract val stringResponse: String?

    @Throws(IOException::class)
    abstract fun getStringResponse(charset: Charset?): String?

    @get:JvmName("byteArrayResponseProperty")
    @get:Throws(IOException::class)
    val byteArrayResponseProperty: ByteArray?
        get() = this.byteArrayResponse


    @get:Throws(IOException::class)
    val lastResponse: Int
        get() {
            // Same sentinel check as responseHeaders. Without a recorded response, an HTTPClient
            // throws here instead of returning -1.
            if (this.lastResponseCode == -1 && this is HTTPClient) {
                throw IOException("Must get HTTP response first!. See 'get[Stream | String | ByteArray]Response()' available methods.")
            }
            return this.lastResponseCode
        }

    /**
     * These properties forward to the abstract getters. Through JvmName, Java sees them under
     * their plain names instead of get-prefixed ones.
     */
    @get:JvmName("lastResponseProperty")
    @get:Throws(IOException::class)
    val lastResponseProperty: Int
        get() = this.lastResponse

    @get:JvmName("streamResponseProperty")
    @get:Throws(IOException::class)
    val streamResponseProperty: InputStream
        get() = this.streamResponse

    @get:JvmName("stringResponseProperty")
    @get:Throws(IOException::class)
    val stringResponseProperty: String?
        get() = this.stringResponse

    companion object {
        @JvmField
        var ShowConnectionTrace: Boolean = false

        /**
         * Writes a JVM-wide system property, so it applies to the whole process rather than to one
         * instance. It returns null only because PrivilegedAction needs a result.
         */
        private fun setTlsSignatureSchemes(): Any? {
            System.setProperty(
                "jdk.tls.client.SignatureSchemes",
                "rsa_pkcs1_sha1, rsa_pkcs1_sha256, rsa_pkcs1_sha384, rsa_pkcs1_sha512"
            )
            return null
        }

        @JvmStatic
        fun SetTlsClientCompatibleAlgorithm() {
            // Any RuntimeException from the privileged call, such as a SecurityException on the
            // property write, is swallowed. The setting may therefore silently not take effect.
            try {
                AccessController.doPrivileged(PrivilegedAction { setTlsSignatureSchemes() })
            } catch (ignore: RuntimeException) {
            }
        }

        /**
         * Maps the listed 2xx, 3xx, 4xx and 5xx codes to short names and returns an empty string
         * for any other code. For example, 404 gives NOT_FOUND, while 418 gives an empty string.
         */
        @JvmStatic
        fun statusName(statusCode: Int): String {
            when (statusCode) {
                200 -> return "OK"
                201 -> return "CREATED"
                202 -> return "ACCEPTED"
                203 -> return "NOT_AUTHORITATIVE"
                204 -> return "NO_CONTENT"
                205 -> return "RESET"
                206 -> return "PARTIAL"
                300 -> return "MULT_CHOICE"
                301 -> return "MOVED_PERM"
                302 -> return "MOVED_TEMP"
                303 -> return "SEE_OTHER"
                304 -> return "NOT_MODIFIED"
                305 -> return "USE_PROXY"
                400 -> return "BAD_REQUEST"
                401 -> return "UNAUTHORIZED"
                402 -> return "PAYMENT_REQUIRED"
                403 -> return "FORBIDDEN"
                404 -> return "NOT_FOUND"
                405 -> return "BAD_METHOD"
                406 -> return "NOT_ACCEPTABLE"
                407 -> return "PROXY_AUTH"
                408 -> return "CLIENT_TIMEOUT"
                409 -> return "CONFLICT"
                410 -> return "GONE"
                411 -> return "LENGTH_REQUIRED"
                412 -> return "PRECON_FAILED"
                413 -> return "ENTITY_TOO_LARGE"
                414 -> return "REQ_TOO_LONG"
                415 -> return "HTTP_UNSUPPORTED_TYPE"
                500 -> return "INTERNAL_ERROR"
                501 -> return "NOT_IMPLEMENTED"
                502 -> return "BAD_GATEWAY"
                503 -> return "UNAVAILABLE"
                504 -> return "GATEWAY_TIMEOUT"
                505 -> return "VERSION"
                else -> return ""
            }
        }
    }
}
