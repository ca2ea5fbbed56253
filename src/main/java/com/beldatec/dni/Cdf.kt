package com.beldatec.dni

import org.bouncycastle.asn1.ASN1InputStream

/**
 * PKCS#15 certificate directory (EF 6004 on the DNIe): one entry per certificate, each with its
 * label (alias), identifier and the path of the certificate file.
 */
class Cdf : DecoderObject() {
    private val certificates = ArrayList<CertificateObject>()

    override fun decodeValue() {
        certificates.clear()
        ASN1InputStream(rawDerValue).use { input ->
            while (input.available() > 0) {
                // the file may end in zero padding
                input.mark(1)
                if (input.read() == 0) break
                input.reset()
                val entry = input.readObject() ?: break
                certificates.add(CertificateObject().also { it.derValue = entry.encoded })
            }
        }
    }

    val certificateCount: Int
        get() = certificates.size

    fun getCertificateAlias(index: Int): String = certificates[index].label

    /** The identifier in hex. */
    fun getCertificateIdentifierString(index: Int): String = certificates[index].identifier

    fun getCertificatePath(index: Int): String = certificates[index].path

    class CertificateObject : Sequence(
        arrayOf(CommonObjectAttributes::class.java, CommonCertificateAttributes::class.java, X509AttributesContextSpecific::class.java)
    ) {
        val label: String
            get() = (getTypeAttributes(0) as CommonObjectAttributes).label
        val identifier: String
            get() = getTypeAttributes(1).toString()
        val path: String
            get() = ((getTypeAttributes(2) as ContextSpecific).decoderObject as X509Attributes).path
    }

    /** [1] X509CertificateAttributes: the certificate's path. */
    class X509AttributesContextSpecific : ContextSpecific(X509Attributes::class.java)

    class X509Attributes : Sequence(arrayOf(Path::class.java)) {
        val path: String
            get() = (getTypeAttributes(0) as Path).path
    }
}
