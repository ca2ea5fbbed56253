/*
 * Registers a Java security provider that maps service names to implementation class names in the
 * provider's property table: one keystore type, RSA and ECDSA signature engines, an RSA PKCS#1
 * cipher, and alias keys that send OIDs and other spellings to those entries. The framework
 * resolves getInstance requests through these strings and loads the named classes by reflection,
 * so each class name must match a real class. The companion object holds shared constants and one
 * mutable static reference that every instance shares.
 */
package com.beldatec.dni

import java.security.AccessController
import java.security.PrivilegedAction
import java.security.Provider
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers

class DnieProvider : Provider(PROVIDER_NAME, 1.0, "$PROVIDER_NAME 1.0.22") {

    /**
     * Public and mutable, starting as UNKNOWN; this class neither reads nor changes it.
     */
    var nfcType: NFCTypeEnum = NFCTypeEnum.UNKNOWN

    // constructs provider and pushes provider entries into super
    init {
        // doPrivileged runs the puts with this provider's own permissions, so registration works
        // under a security manager even when the caller lacks permission to add provider
        // properties.
        AccessController.doPrivileged(PrivilegedAction<Void?> {
            // KEYSTORE
            put("KeyStore.$KEYSTORE_PROVIDER_NAME", "com.beldatec.dni.DnieKeyStoreSpi")

            // RSA SIGNATURE ALGORITHMS
            put("Signature.SHA1withRSAespecial", "com.beldatec.dni.DnieRSASignatureSpi\$Sha1")
            // Both this name and the "especial" name above resolve to the same Sha1 class, so they
            // give identical behaviour.
            put("Signature.SHA1withRSA", "com.beldatec.dni.DnieRSASignatureSpi\$Sha1")
            put("Signature.SHA256withRSA", "com.beldatec.dni.DnieRSASignatureSpi\$Sha256")
            put("Signature.SHA384withRSA", "com.beldatec.dni.DnieRSASignatureSpi\$Sha384")
            put("Signature.SHA512withRSA", "com.beldatec.dni.DnieRSASignatureSpi\$Sha512")
            put("Signature.NONEwithRSA", "com.beldatec.dni.DnieRSASignatureSpi\$None")
            put("Signature.RSASSA-PSS", "com.beldatec.dni.DnieRSAPSSSignatureSpi\$None")
            put("Signature.SHA256withRSA/PSS", "com.beldatec.dni.DnieRSAPSSSignatureSpi\$Sha256")

            // RSA CIPHER ALGORITHMS
            put("Cipher.RSA/ECB/PKCS1Padding", "com.beldatec.dni.DnieRSACipherSpi\$RSAPKCS1")

            // RSA SUPPORTED KEY CLASSES
            put("Signature.SHA1withRSA SupportedKeyClasses", "com.beldatec.dni.DnieRSAPrivateKey")
            // A "SupportedKeyClasses" attribute lets the framework check a key's class before it
            // picks this provider. Keys that are not DnieRSAPrivateKey cause the provider to be
            // skipped for that algorithm. Entries without the attribute are not filtered by key
            // class.
            put("Signature.SHA256withRSA SupportedKeyClasses", "com.beldatec.dni.DnieRSAPrivateKey")
            put("Signature.SHA384withRSA SupportedKeyClasses", "com.beldatec.dni.DnieRSAPrivateKey")
            put("Signature.SHA512withRSA SupportedKeyClasses", "com.beldatec.dni.DnieRSAPrivateKey")
            put("Signature.NONEwithRSA SupportedKeyClasses", "com.beldatec.dni.DnieRSAPrivateKey")

            put("Signature.RSASSA-PSS SupportedKeyClasses", "com.beldatec.dni.DnieRSAPrivateKey")
            put("Signature.SHA256withRSA/PSS SupportedKeyClasses", "com.beldatec.dni.DnieRSAPrivateKey")

            // RSA ALIASES
            put(
                "Alg.Alias.Signature." + PKCSObjectIdentifiers.sha1WithRSAEncryption.toString(),
                "SHA1withRSA"
            )
            // The "OID." prefix form covers lookups written as "OID.<dotted number>", while the
            // key just above covers the bare dotted number. ASN1ObjectIdentifier.toString() yields
            // that dotted string.
            put(
                "Alg.Alias.Signature.OID." + PKCSObjectIdentifiers.sha1WithRSAEncryption.toString(),
                "SHA1withRSA"
            )
            // This dotted OID is written out literally instead of taken from a library constant.
            put("Alg.Alias.Signature.1.3.14.3.2.29", "SHA1withRSA")
            put("Alg.Alias.Signature.SHAwithRSA", "SHA1withRSA")
            put("Alg.Alias.Signature.SHA-1withRSA", "SHA1withRSA")
            put("Alg.Alias.Signature.SHA1withRSAEncryption", "SHA1withRSA")
            put("Alg.Alias.Signature.SHA-1withRSAEncryption", "SHA1withRSA")

            put(
                "Alg.Alias.Signature." + PKCSObjectIdentifiers.sha256WithRSAEncryption.toString(),
                "SHA256withRSA"
            )
            put(
                "Alg.Alias.Signature.OID." + PKCSObjectIdentifiers.sha256WithRSAEncryption.toString(),
                "SHA256withRSA"
            )
            put("Alg.Alias.Signature.SHA-256withRSA", "SHA256withRSA")
            put("Alg.Alias.Signature.SHA-256withRSAEncryption", "SHA256withRSA")
            put("Alg.Alias.Signature.SHA256withRSAEncryption", "SHA256withRSA")

            put(
                "Alg.Alias.Signature." + PKCSObjectIdentifiers.sha384WithRSAEncryption.toString(),
                "SHA384withRSA"
            )
            put(
                "Alg.Alias.Signature.OID." + PKCSObjectIdentifiers.sha384WithRSAEncryption.toString(),
                "SHA384withRSA"
            )
            put("Alg.Alias.Signature.SHA-384withRSA", "SHA384withRSA")
            put("Alg.Alias.Signature.SHA-384withRSAEncryption", "SHA384withRSA")
            put("Alg.Alias.Signature.SHA384withRSAEncryption", "SHA384withRSA")

            put(
                "Alg.Alias.Signature." + PKCSObjectIdentifiers.sha512WithRSAEncryption.toString(),
                "SHA512withRSA"
            )
            put(
                "Alg.Alias.Signature.OID." + PKCSObjectIdentifiers.sha512WithRSAEncryption.toString(),
                "SHA512withRSA"
            )
            put("Alg.Alias.Signature.SHA-512withRSA", "SHA512withRSA")
            put("Alg.Alias.Signature.SHA-512withRSAEncryption", "SHA512withRSA")
            put("Alg.Alias.Signature.SHA512withRSAEncryption", "SHA512withRSA")

            // These aliases all point to the None variant behind RSASSA-PSS, so the alias name
            // does not fix a digest.
            put("Alg.Alias.Signature.SHA1withRSAandMGF1", "RSASSA-PSS")
            put("Alg.Alias.Signature.SHA1withRSA/PSS", "RSASSA-PSS")
            put("Alg.Alias.Signature.NONEwithRSAPSS", "RSASSA-PSS")
            put("Alg.Alias.Signature.NONEwithRSASSA-PSS", "RSASSA-PSS")
            put("Alg.Alias.Signature.NONEwithRSAANDMGF1", "RSASSA-PSS")
            put("Alg.Alias.Signature.RSAPSS", "RSASSA-PSS")
            // Unlike the aliases above, this one goes to the SHA256 PSS class.
            put("Alg.Alias.Signature.SHA256withRSAandMGF1", "SHA256withRSA/PSS")

            put("Alg.Alias.Signature.NONEwithRSA", "NONEwithRSA")
            put("Alg.Alias.Signature.NONEwithRSAEncryption", "NONEwithRSA")

            // Cipher lookups with a None mode find this alias and get the ECB PKCS#1 class
            // registered above.
            put("Alg.Alias.Cipher.RSA/None/PKCS1Padding", "RSA/ECB/PKCS1Padding")

            // ECDSA SIGNATURE ALGORITHMS
            put("Signature.SHA1withECDSAespecial", "com.beldatec.dni.DnieECDSASignatureSpi\$SHA1")
            // As with RSA, the "especial" name and this one load the same SHA1 class.
            put("Signature.SHA1withECDSA", "com.beldatec.dni.DnieECDSASignatureSpi\$SHA1")
            put("Signature.SHA256withECDSA", "com.beldatec.dni.DnieECDSASignatureSpi\$SHA256")
            put("Signature.SHA384withECDSA", "com.beldatec.dni.DnieECDSASignatureSpi\$SHA384")
            put("Signature.SHA512withECDSA", "com.beldatec.dni.DnieECDSASignatureSpi\$SHA512")

            put("Signature.NONEwithECDSA", "com.beldatec.dni.DnieECDSASignatureSpi\$NONE")

            // ECDSA SUPPORTED KEY CLASSES
            put("Signature.SHA1withECDSA SupportedKeyClasses", "com.beldatec.dni.DnieECPrivateKey")
            // Same key-class filter as for RSA, but it requires DnieECPrivateKey.
            put("Signature.SHA256withECDSA SupportedKeyClasses", "com.beldatec.dni.DnieECPrivateKey")
            put("Signature.SHA384withECDSA SupportedKeyClasses", "com.beldatec.dni.DnieECPrivateKey")
            put("Signature.SHA512withECDSA SupportedKeyClasses", "com.beldatec.dni.DnieECPrivateKey")

            put("Signature.NONEwithECDSA SupportedKeyClasses", "com.beldatec.dni.DnieECPrivateKey")

            // ECDSA ALIASES
            put("Alg.Alias.Signature." + X9ObjectIdentifiers.ecdsa_with_SHA1.toString(), "SHA1withECDSA")
            put("Alg.Alias.Signature.OID." + X9ObjectIdentifiers.ecdsa_with_SHA1.toString(), "SHA1withECDSA")

            put("Alg.Alias.Signature." + X9ObjectIdentifiers.ecdsa_with_SHA256.toString(), "SHA256withECDSA")
            put("Alg.Alias.Signature.OID." + X9ObjectIdentifiers.ecdsa_with_SHA256.toString(), "SHA256withECDSA")

            // PrivilegedAction<Void?> must return a value, and null is the only value of that
            // type.
            null
        })
    }

    /**
     * These overrides return the superclass views, so they reflect whatever was put during init.
     */
    override val entries: MutableSet<MutableMap.MutableEntry<Any, Any>>
        get() = super.entries
    override val keys: MutableSet<Any>
        get() = super.keys
    /**
     * @return Returns the size.
     */
    override val size: Int
        get() = super.size
    override val values: MutableCollection<Any>
        get() = super.values

    companion object {
        @JvmField
        val serialVersionUID = -1046745919235177156L
        @JvmField
        val PROVIDER_NAME = "DNIWalletProvider"
        /**
         * Callers pass this type name to KeyStore.getInstance to reach DnieKeyStoreSpi through the
         * KeyStore entry above.
         */
        const val KEYSTORE_PROVIDER_NAME = "DNIWalletKS"

        @JvmStatic
        var mrtd: DnieMrtd? = null

        @JvmField
        val KEYSTORE_TYPE_AVAILABLE: List<String> =
            listOf(
                "AUTO",
                "DNIE",
                "TCFNMT",
                "TIF"
            )

        /**
         * The second element equals SIGN_CERT_ALIAS below, so renaming one without the other
         * breaks that match.
         */
        @JvmField
        val CERT_ALIASES: List<String> =
            listOf(
                "CertAutenticacion",
                "CertFirmaDigital"
            )

        /**
         * Kept as a const so it can be inlined at compile time, and it must stay identical to the
         * second entry of CERT_ALIASES.
         */
        const val SIGN_CERT_ALIAS: String = "CertFirmaDigital"
    }
}
