package com.beldatec.dni

/**
 * PKCS#15 certificate directory (EF 6004 on the DNIe): one entry per certificate, each with its
 * label (alias), identifier and the path of the certificate file.
 */
class Cdf : DecoderObject() {
    private val certificates = ArrayList<CertificateObject>()

    override fun decodeValue() {
        // Cleared first, so a new DER value replaces the list instead of adding to it.
        certificates.clear()
        // Each top-level object is one certificate entry. Zero padding after the last one ends the
        // list.
        topLevelObjects().forEach { entry -> certificates.add(CertificateObject().also { it.derValue = entry }) }
    }

    val certificateCount: Int
        get() = certificates.size

    /**
     * index runs from 0 to certificateCount - 1. Outside that range the list throws
     * IndexOutOfBoundsException.
     */
    fun getCertificateAlias(index: Int): String = certificates[index].label

    /** The identifier in hex. */
    fun getCertificateIdentifierString(index: Int): String = certificates[index].identifier

    fun getCertificatePath(index: Int): String = certificates[index].path

    /**
     * The order here fixes the getTypeAttributes indices: 0 is object attributes, 1 is certificate
     * attributes, 2 is the [1] path.
     */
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
