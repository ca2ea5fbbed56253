package com.beldatec.dni

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/** Cryptography of the JVM that the card classes use: certificates and digests. */
class JseCryptoHelper {
    fun generateCertificate(encoded: ByteArray): X509Certificate =
        CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(encoded)) as X509Certificate

    fun digest(algorithm: Digest.Algorithm, data: ByteArray): ByteArray =
        algorithm.jcaName?.let { MessageDigest.getInstance(it).digest(data) } ?: data
}
