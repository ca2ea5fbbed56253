/*
 * Serves aliases, certificates and private-key references, loading each on first use and caching
 * it. The CDF is read once to fill two maps: alias to certificate, and alias to identifier. The
 * PrKDF is read only when a key reference is first asked for, and its entries are keyed by
 * identifier. getPrivateKeyRef joins the two through that shared identifier, so certificates must
 * be loaded before any key lookup.
 */
package com.beldatec.dni

import java.security.cert.X509Certificate

/**
 * A DNIe as a key and certificate store: certificates named in the card's CDF, read and
 * uncompressed on first use, and references to the private keys of its PrKDF, matched to the
 * certificates by identifier. The keys never leave the card: signing goes through sign().
 */
abstract class Dnie(
    smartCardMRTDConnection: SmartCardMRTDConnection,
    jseCryptoHelper: JseCryptoHelper,
    signatureNotification: SignatureNotification?,
) : DnieCard(smartCardMRTDConnection, jseCryptoHelper, signatureNotification) {
    private var certificates: MutableMap<String, X509Certificate>? = null
    private val certificateIds = HashMap<String, String>()
    private var keyReferences: MutableMap<String, DnieMrtdPrivateKeyReference>? = null

    /**
     * The empty map is stored before reading, so ReadCertificates fills this same map. Once it is
     * set, later calls return it as it stands and do not read the CDF again.
     */
    private fun loadedCertificates(): Map<String, X509Certificate> = certificates ?: run {
        certificates = LinkedHashMap()
        val cdf = Cdf()
        cdf.setDerValue(selectFileByLocationAndRead(CDF_LOCATION))
        ReadCertificates(cdf, false)
        certificates!!
    }

    /** Reads each certificate that the CDF names; reload also reads the ones already held. */
    override fun ReadCertificates(cdf: Cdf, reload: Boolean) {
        val certs = certificates ?: LinkedHashMap<String, X509Certificate>().also { certificates = it }
        for (i in 0 until cdf.certificateCount) {
            val alias = cdf.getCertificateAlias(i)
            certificateIds[alias] = cdf.getCertificateIdentifierString(i)
            // The identifier is recorded even for an alias that is skipped here, so
            // getPrivateKeyRef can still match a certificate already held.
            if (!reload && certs.containsKey(alias)) continue
            // A CDF path that starts with the master file 3F00 has it stripped to give a relative
            // location; for example "3F006004" becomes "6004".
            val location = Location(cdf.getCertificatePath(i).removePrefix("3F00"))
            // The file read from the card goes through deflate before it is parsed, since the
            // certificate is stored compressed.
            certs[alias] = jseCryptoHelper.generateCertificate(deflate(selectCertByLocationAndRead(location)))
        }
    }

    override fun loadKeyReferences(prKdf: PrKdf) {
        val refs = keyReferences ?: LinkedHashMap<String, DnieMrtdPrivateKeyReference>().also { keyReferences = it }
        for (i in 0 until prKdf.keyCount) {
            // A later PrKDF entry with the same identifier replaces the earlier reference.
            refs[prKdf.getKeyIdentifier(i)] = DnieMrtdPrivateKeyReference(
                this, prKdf.getKeyIdentifier(i), Location(prKdf.getKeyPath(i).removePrefix("3F00")),
                prKdf.getKeyName(i), signatureNotification
            )
        }
    }

    override fun GetAliases(): Array<String> = loadedCertificates().keys.toTypedArray()

    private fun certificate(alias: String): X509Certificate =
        loadedCertificates()[alias] ?: throw IllegalArgumentException("Alias no soportado: $alias")

    override fun getCertificate(aliasCert: String): X509Certificate = certificate(aliasCert)

    fun getCertAutenticacion(): X509Certificate = certificate("CertAutenticacion")

    fun getCertFirmaDigital(): X509Certificate = certificate("CertFirmaDigital")

    val certAutoridadIntermedia: X509Certificate
        get() = certificate("CertCAIntermediaDGP")

    override val certCAIntermedia: Array<X509Certificate>
        get() = arrayOf(certAutoridadIntermedia)

    /** The reference to the private key whose identifier is the certificate's. */
    override fun getPrivateKeyRef(aliasCert: String): DnieMrtdPrivateKeyReference {
        // Loading the certificates fills certificateIds; without that step, the lookup below finds
        // no identifier for the alias.
        loadedCertificates()
        val refs = keyReferences ?: run {
            loadKeyReferences(PrKdf(false).also { it.setDerValue(selectFileByLocationAndRead(PRKDF_LOCATION)) })
            keyReferences!!
        }
        // An alias missing from the CDF and an identifier with no key in the PrKDF both end in
        // this same exception.
        return refs[certificateIds[aliasCert]] ?: throw IllegalArgumentException("Sin clave privada para: $aliasCert")
    }

    override fun signInternal(data: ByteArray, privKeyRef: DnieMrtdPrivateKeyReference): ByteArray =
        sign(data, privKeyRef, false, false)

    override fun decipherInternal(data: ByteArray, privKeyRef: DnieMrtdPrivateKeyReference): ByteArray =
        decipher(data, privKeyRef)

    override fun getRefIccPrivateKey(): ByteArray = DnieTestCwa14890Constants.REF_ICC_PRIVATE_KEY
}
