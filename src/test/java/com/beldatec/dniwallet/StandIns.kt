/*
 * Supplies key material and a running HTTPS server for the tests. keyStore shells out to the JDK's
 * keytool to make PKCS12 files in a temporary directory, at most once per name and run.
 * serverKeyStore and socketFactory load them into TLS contexts that trust the server's certificate
 * and, on request, present a client certificate. Running starts CloudStandIn with the server store
 * and swaps the JVM-wide default HTTPS socket factory, restoring it on close. faceDG2 and cdf
 * build encoded card files for the reading tests.
 */
package com.beldatec.dniwallet

import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import stubs.CloudStandIn
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERApplicationSpecific
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERTaggedObject
import org.bouncycastle.asn1.DERUTF8String

/** Test keys and certificates made with the JDK's keytool, and the HTTPS stand-in that uses them. */
object StandIns {
    val password = "changeit".toCharArray()
    /**
     * Lazy, so the temporary directory is made only when a key store is first needed. All stores
     * of a run share it.
     */
    private val dir: File by lazy { Files.createTempDirectory("standins").toFile() }

    private fun keyStore(name: String, dname: String, san: String?): File {
        val file = File(dir, "$name.p12")
        // An existing file is reused, so each name gets one key pair per run. A different dname or
        // san for a name already made is ignored.
        if (!file.exists()) {
            val cmd = mutableListOf(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
                "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", dname,
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", String(password), "-keypass", String(password))
            // Subject alternative names are added only when given. The client store is made
            // without them.
            san?.let { cmd += listOf("-ext", "SAN=$it") }
            // waitFor blocks until keytool exits. Any non-zero exit code throws
            // IllegalStateException with the given message.
            check(ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor() == 0) { "keytool failed" }
        }
        return file
    }

    /**
     * Wraps the items, in the order given, in one constructed application-specific tag.
     */
    private fun app(tag: Int, vararg items: ASN1Encodable) =
        DERApplicationSpecific(tag, ASN1EncodableVector().apply { items.forEach { add(it) } })

    /** A DG2 as a card holds it, with the test's JPEG 2000 face (12x16, one solid colour). */
    fun faceDG2(): ByteArray {
        // Reads face.jp2 from the test resources beside this class. A missing resource fails the
        // !!.
        val jp2 = StandIns::class.java.getResourceAsStream("face.jp2")!!.readBytes()
        val info = app(0x60, DEROctetString(byteArrayOf(1)), DERApplicationSpecific(0x2E, ByteArray(46) + jp2))
        return app(21, app(0x61, ASN1Integer(1), info)).encoded
    }

    /** A CDF with the authentication certificate's id, as the card holds it (6004). */
    val cdf: ByteArray = DERSequence(arrayOf(
        DERSequence(DERUTF8String("CertAutenticacion")), DERSequence(DEROctetString("CERT-AUTH-0001".toByteArray())),
        DERTaggedObject(true, 1, DERSequence(DERSequence(DEROctetString(byteArrayOf(0x3F, 0, 0x50, 0x15, 0x70, 0x04))))),
    )).encoded

    /**
     * The same password opens every store here and unlocks its keys.
     */
    private fun load(file: File) = KeyStore.getInstance("PKCS12").apply { FileInputStream(file).use { load(it, password) } }

    /**
     * Lazy, so keytool runs at most once per JVM for the server, however many factories or Running
     * instances use it.
     */
    val serverKeyStore by lazy {
        keyStore("server", "CN=stand-in", "dns:app.example,dns:api.example,dns:s3.eu-central-1.amazonaws.com,dns:dynamodb.eu-central-1.amazonaws.com")
    }

    /** Trusts the stand-in's certificate; with [client], also presents the app's client certificate. */
    fun socketFactory(client: Boolean = false): SSLSocketFactory {
        // The trust store holds only the server store's self-signed certificate, so a handshake
        // with a server presenting any other certificate fails.
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(load(serverKeyStore)) }
        // The client store is created on the first call with client = true. With false, kms stays
        // null and no client certificate is configured.
        val kms = if (client) KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(load(keyStore("client", "CN=app", null)), password) }.keyManagers else null
        return SSLContext.getInstance("TLS").apply { init(kms, tmf.trustManagers, null) }.socketFactory
    }

    /** Starts the stand-in and makes this JVM's HTTPS trust it; [close] undoes both. */
    class Running(accessKey: String, secretKey: String) : AutoCloseable {
        /**
         * Captured before init swaps the factory, so close restores whatever was the default when
         * this instance was made.
         */
        private val previous = HttpsURLConnection.getDefaultSSLSocketFactory()
        val server = CloudStandIn(serverKeyStore, password, accessKey, secretKey)

        init {
            HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory())
        }

        override fun close() {
            // Stops the server, then restores the factory. Nested instances restore correctly only
            // when closed in reverse order.
            server.stop()
            HttpsURLConnection.setDefaultSSLSocketFactory(previous)
        }
    }
}
