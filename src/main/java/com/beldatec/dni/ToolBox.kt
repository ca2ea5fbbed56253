package com.beldatec.dni

import android.content.Context
import android.util.Log

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.InetAddress
import java.net.URLEncoder
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.AccessController
import java.security.KeyStore
import java.security.NoSuchProviderException
import java.security.PrivilegedAction
import java.util.Locale

object ToolBox {
    @JvmField
	val DEFAULT_TRUSTED_KEYSTORE_TYPE = "BKS"
    @JvmField
	val DEFAUTL_TRUSTED_KEYSTORE_PROVIDER = "BC"

    /**
     * Verifies if Host (name or IP) is available, throwing UnkownHostException if not
     *
     * @param hostName    The name or IP Address of Host to be Verified
     * @param wtime_seconds - The wait time in seconds, After this period of time if the host is not available
     *   a UnknownHostException is thrown. Use 0 to use default wait time (10 seconds).
     * @throws UnknownHostException if the given name or IP is not reachable within the wait time
     */
    @Throws(UnknownHostException::class)
    @JvmStatic
    fun checkHostAvailable(hostName:String, wtime_seconds:Int) {
        notNull(hostName)
        val resolver = Resolver(hostName)
        val rThread = Thread( resolver,"ToolboxResolver")
        rThread.start()

        // A wait of 0 falls back to 10 seconds; for example 3 gives 3000 ms. Negative values give
        // a negative wait, which Thread.join rejects with IllegalArgumentException.
        val wait_milis = if(wtime_seconds == 0) 10000L else wtime_seconds * 1000L
        try {
            // join returns after the timeout even if the lookup is still running; the thread is
            // left to finish on its own and only a null address at this point counts as failure.
            rThread.join(wait_milis)
            val hostAdress = resolver.getResolvedAddress()

            if (hostAdress == null) {
                throw UnknownHostException("Host is not reachable.")
            }
        } catch (e: InterruptedException) {
            // An interrupt while waiting is reported as UnknownHostException carrying just the
            // host name, so callers handle one exception type.
            throw UnknownHostException(hostName)
        }
    }

    /** Function passed to PrivilegedAction  */
    private fun <T> doPrivileged(pa: () -> T?): T? {
        return AccessController.doPrivileged(PrivilegedAction { pa.invoke() })
    }

    /**
     * Returns the previous value of the property, or null if it was unset. Every TLS client in the
     * process that reads this property afterwards sees the new list.
     */
    private fun setTlsSignatureSchemes(): String? {
        return System.setProperty("jdk.tls.client.SignatureSchemes",
            "rsa_pkcs1_sha1, rsa_pkcs1_sha256, rsa_pkcs1_sha384, rsa_pkcs1_sha512")
    }

    class Resolver(private val host: String) : Runnable {
        private var resolvedAddress: InetAddress? = null
        fun getResolvedAddress(): InetAddress? {
            return resolvedAddress
        }

        override fun run() {
            try {
                val aux = InetAddress.getByName(host)
                // Written under the Resolver's lock; the waiting thread reads it after join, which
                // gives visibility when the thread has finished.
                synchronized(this@Resolver) { resolvedAddress = aux }
            } catch (e: UnknownHostException) {
                // A failed lookup leaves the address null, which checkHostAvailable reports as
                // unreachable.
                resolvedAddress = null
            }
        }
    }

    @JvmStatic
    fun SetTlsClientCompatibleAlgorithm() {
        try {
            doPrivileged {
                setTlsSignatureSchemes()
            }
        } catch (se: RuntimeException) {
            Log.e("HTTPClient", "Failed to get system property: " + se.message)
        }
    }
    /**
     * Recover encoding defined in response headers "Content-Type" if possible. If it's not possible to recover
     * encoding from headers, null is returned.
     * @param headers Response headers, not null.
     * The result will be used to decode response text.
     * @return Return the encoding if found, null otherwise.
     */
    @JvmStatic
    fun getEncondingFromHeaders(headers: Map<String, List<String>>): Charset? {
        val encoders = headers["Content-Type"]
        if (encoders != null && encoders.isNotEmpty()) {
            for (encoder in encoders) {
                val lCoder = encoder.lowercase(Locale.ROOT)
                if (lCoder.contains("charset=")) {
                    val start = "charset="
                    val end = ";"
                    // The index is found in the lowercased copy but used on the original; this
                    // works because lowercasing with Locale.ROOT keeps these header strings the
                    // same length.
                    val charsetStart = encoder.lowercase(Locale.ROOT).indexOf(start, 0)
                    if (charsetStart >= 0) {
                        val charsetEncoding = encoder.substring(charsetStart)
                        val charsetEnd = charsetEncoding.indexOf(end, 0)
                        // The name runs from after "charset=" to the next ';' or the end, e.g.
                        // "text/html; charset=\"UTF-8\"; x" gives "\"UTF-8\"" before quotes are
                        // stripped.
                        var charset = charsetEncoding.substring(start.length, if (charsetEnd == -1) charsetEncoding.length else charsetEnd)
                        charset = charset.trim().replace("\"", "").replace("'", "")
                        try {
                            return Charset.forName(charset)
                        } catch (cnfe: Exception) {
                            // An unknown or malformed charset name ends the search with null
                            // instead of trying later header values.
                            return null
                        }
                    }
                }
            }
        }
        return null
    }

    @JvmStatic
    fun getKeyStoreFromResource(resourceId: Int, context: Context): KeyStore
    {
        return getKeyStoreFromResource(resourceId, "",
                                       DEFAULT_TRUSTED_KEYSTORE_TYPE,
                                       DEFAUTL_TRUSTED_KEYSTORE_PROVIDER, context)
    }

	@Throws(UnsupportedEncodingException::class)
    @JvmStatic
	fun getURLEncodedStringData(params: Map<String, String>, charset: Charset): String {
		notNull(params, charset)
		val stringData = StringBuilder()
		var firstParam = true
        for (p_item in params.entries) {
            val key = p_item.key
            val p_value = p_item.value
            // Pairs are joined with '&' in the map's iteration order; an empty value still writes
            // "key=", e.g. {a=1, b=""} gives "a=1&b=".
            if (!firstParam) {
                stringData.append("&")
            } else firstParam = false
            stringData.append(URLEncoder.encode(key, charset.name()))
            stringData.append("=")
            if (p_value.isNotEmpty())
                stringData.append(URLEncoder.encode(p_value, charset.name()))
        }
		return stringData.toString()
	}

    @JvmStatic
    fun getKeyStoreFromResource(resourceId: Int, keyStorePassword: String, context: Context): KeyStore
    {
        return getKeyStoreFromResource(resourceId, keyStorePassword,
                                       DEFAULT_TRUSTED_KEYSTORE_TYPE,
                                       DEFAUTL_TRUSTED_KEYSTORE_PROVIDER, context)
    }

    @Throws(IOException::class)
    @JvmStatic
	fun streamToByteArray(stream: InputStream): ByteArray {
		notNull(stream)
		val byteData = ByteArrayOutputStream()
		val buffer = ByteArray(4096)
		var n: Int
		// read returns -1 only at end of stream; fewer than 4096 bytes may come back per call, so
		// only n bytes are copied.
		while (stream.read(buffer).also { n = it } != -1) {
			byteData.write(buffer, 0, n)
		}
		// The input stream is closed here on success; if read throws, it is left open for the
		// caller.
		stream.close()
		byteData.flush()
		byteData.close()
		return byteData.toByteArray()
	}

    @JvmStatic
    fun getKeyStoreFromResource(resourceId: Int,
                                keyStorePassword: String,
                                keyStoreType: String,
                                keyStoreProvider: String?,
                                context: Context): KeyStore
    {
        try{
            notNull(context)

            // A null provider lets the platform pick any provider for the type; otherwise the
            // named one is required.
            val ks = if (keyStoreProvider == null)
                KeyStore.getInstance(keyStoreType)
            else
                KeyStore.getInstance(keyStoreType, keyStoreProvider)

            val inputStream = context.resources.openRawResource(resourceId)

            // The stream is closed only after a successful load; an exception from load leaves it
            // open.
            ks.load(inputStream, keyStorePassword.toCharArray())
            inputStream.close()
            return ks
        } catch (e: NoSuchProviderException) {
            // The rethrown exception keeps the original as its cause.
            val exception = NoSuchProviderException("BC JCE provider must be added.")
            exception.initCause(e)
            throw exception
        }
    }

    @JvmStatic
	fun streamToString(stream: InputStream): String {
		return streamToString(stream, StandardCharsets.UTF_8)
	}

	@Throws(IOException::class)
	@JvmStatic
	fun writePostDataToStream(stream: OutputStream, params: Map<String, String>) {
		writePostDataToStream(stream, params, StandardCharsets.UTF_8)
	}

	/**
	 * Reads stream and returns it as string.
	 * @param stream - stream that where data is being read from.
	 * @param charset -charset of data in
	 * @return the Stream converted to String.
	 */
    @JvmStatic
	fun streamToString(stream: InputStream, charset: Charset): String {
		notNull(stream, charset)
		val data = StringBuilder()
		val br = BufferedReader(InputStreamReader(stream, charset))
		try {
			var line: String? = br.readLine()
			while (line != null) {
				// readLine drops line terminators, so each line is given back its "\n".
				data.append(line).append('\n')
                line = br.readLine()
			}
		} catch (e: Throwable) {
			try { br.close() } catch (_: IOException) {}
			throw e
		}
		try {
			stream.close()
		} catch (e: IOException) {
		}
		try {
			br.close()
		} catch (e: IOException) {
		}

		return data.toString()
	}

	/**
	 * Write params in url encoded format to given output stream and close it.
	 * @param stream - Stream to write data into
	 * @param params - Parameters to be url encoded and written into stream.
	 * @param charset - Charset to be used in stream.
	 */
	@Throws(IOException::class)
	@JvmStatic
	fun writePostDataToStream(stream: OutputStream, params: Map<String, String>, charset: Charset) {
		notNull(stream, params, charset)
		writePostDataToStream(stream, getURLEncodedStringData(params, charset), charset)
	}


	/**
	 * Write string in url encoded format to given output stream and close it.
	 * @param connectionStream - Stream to write data into
	 * @param urlEncodedparams - String data to be written into stream.
	 */
	@Throws(IOException::class)
    @JvmStatic
	fun writePostDataToStream(connectionStream: OutputStream, urlEncodedparams: String) {
		writePostDataToStream(connectionStream, urlEncodedparams, StandardCharsets.UTF_8)
	}

	/**
	 * Write string in url encoded format to given output stream and close it.
	 * @param connectionStream - Stream to write data into
	 * @param urlEncodedparams - String data to be written into stream.
	 * @param charset - Charset to be used in stream.
	 */
	@Throws(IOException::class)
    @JvmStatic
	fun writePostDataToStream(connectionStream: OutputStream, urlEncodedparams: String, charset: Charset) {
		notNull(connectionStream, urlEncodedparams, charset)
		val outputWriter = BufferedWriter(OutputStreamWriter(connectionStream, charset))
		// use closes the writer, which also closes connectionStream; the flush and close after it
		// act on an already closed stream.
		outputWriter.use {
            it.write(urlEncodedparams)
            it.flush()
        }
		// If writer is closed connectionStream is also closed.
		connectionStream.flush()
		connectionStream.close()
	}

    /**
     *
     * @param obj the object to be writed
     * @param charset charset to be used if obj is string
     * @param connectionStream - Stream to write data into
     * @throws IOException - Stream writing exception
     * @throws IllegalArgumentException - if obj type is not String, Map<String,String> | null.
     */
    @Throws(IOException::class)
    @JvmStatic
    fun writePostDataToStream(connectionStream: OutputStream, obj: Any?, charset: Charset)
    {
        if (obj == null) {
            // No data to write, so just flush and close stream
            connectionStream.flush()
            connectionStream.close()
            return
        }

        if (obj is String) {
            writePostDataToStream(connectionStream, obj, charset)
        } else if (obj is Map<*, *>) {
            // Only the map type is checked; a non-String key or value fails later with
            // ClassCastException during encoding.
            val map: Map<String, String> = obj as Map<String, String> // Unchecked cast to Map<String, String>.
            writePostDataToStream(connectionStream, map, charset)
        } else {
            throw IllegalArgumentException("Invalid params type: $obj")
        }
    }

	@JvmStatic
	fun notNull(vararg objects: Any?) {
		for (obj in objects) {
			// Only nulls reachable from Java callers can get here, since the Kotlin parameters are
			// non-null types except in the vararg itself.
			if (obj == null) throw IllegalArgumentException("Argument == null")
		}
	}
}
