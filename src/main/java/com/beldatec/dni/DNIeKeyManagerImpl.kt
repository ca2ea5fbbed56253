/*
 * Serves TLS key-manager requests from a KeyStore. Every alias query goes through chooseAlias. It
 * keeps key entries whose leaf certificate's public-key algorithm fits a requested key type and
 * whose issuer, when issuers are given, is among them. Each kept entry is paired with its resolved
 * chain. The choose methods return the first match, and the get*Aliases methods return every
 * match. getCertificateChain and getPrivateKey read one alias directly. Their lookup errors become
 * null results.
 */
package com.beldatec.dni

import android.app.Activity
import java.net.Socket
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager

class DNIeKeyManagerImpl @JvmOverloads constructor(
    private val ks: KeyStore,
    private val pass: CharArray?,
    private val policy: KeyManagerPolicy,
    private val activity: Activity? = null,
) : X509ExtendedKeyManager() {

    data class CertItem(
        val alias: String,
        val chain: Array<X509Certificate>
    )

    private fun mask(x: String?): String =
        x?.let { if (it.length <= 4) "****" else it.drop(2) + "***" + it.takeLast(2) } ?: "null"

    private fun chooseAlias(
        keyTypes: Array<String?>?,
        issuers: Array<Principal>?
    ): Array<CertItem>? {

        // With no key types nothing can match, so every caller gets null.
        if (keyTypes.isNullOrEmpty()) return null

        val result = mutableListOf<CertItem>()

        try {

            val aliases = ks.aliases()

            while (aliases.hasMoreElements()) {

                val alias = aliases.nextElement()

                // A KeyStoreException for one alias skips only that alias. The outer catch ends
                // enumeration but keeps the matches already collected.
                try {

                    if (!ks.isKeyEntry(alias)) continue

                    val leaf = ks.getCertificate(alias) as? X509Certificate ?: continue

                    // A null entry in keyTypes matches any certificate, because matchesKeyType
                    // returns true for null.
                    val keyOk = keyTypes.any {
                        matchesKeyType(leaf, it)
                    }

                    if (!keyOk) continue

                    // A null or empty issuer list places no restriction on the issuer.
                    val issuerOk =
                        issuers.isNullOrEmpty() || matchesIssuer(leaf, issuers)

                    if (!issuerOk) continue

                    val chain = resolveChain(alias)

                    result.add(CertItem(alias, chain))

                } catch (_: KeyStoreException) {
                }
            }

        } catch (_: Exception) {
        }

        // Returning null instead of an empty array lets callers use ?.first() without ever calling
        // it on an empty array.
        return if (result.isEmpty()) null else result.toTypedArray()
    }

    /**
     * Prefers the stored chain, keeping only its X509 entries. It falls back to a one-element
     * chain of the leaf, or to an empty array when there is no leaf.
     */
    private fun resolveChain(alias: String): Array<X509Certificate> {

        try {

            val chain = ks.getCertificateChain(alias)
                ?.mapNotNull { it as? X509Certificate }
                ?.toTypedArray()

            if (chain != null && chain.isNotEmpty()) {

                return chain
            }

        } catch (_: Exception) {
        }

        val leaf = ks.getCertificate(alias) as? X509Certificate

        return if (leaf != null) arrayOf(leaf) else emptyArray()
    }

    private fun matchesIssuer(
        leaf: X509Certificate,
        issuers: Array<Principal>?
    ): Boolean {

        if (issuers.isNullOrEmpty()) return true

        val leafIssuer = leaf.issuerX500Principal

        // Issuers are compared by the exact string from getName(), not by parsed distinguished
        // name.
        return issuers.any { it.name == leafIssuer.name }
    }

    private fun matchesKeyType(
        cert: X509Certificate,
        keyType: String?
    ): Boolean {

        if (keyType == null) return true

        val algorithm = cert.publicKey?.algorithm ?: return false

        val a = algorithm.uppercase(Locale.ROOT)
        val k = keyType.uppercase(Locale.ROOT)

        // For example, requested "RSA" matches the algorithm "RSA", and "EC" matches "EC". Any
        // other type, such as "DSA", must equal the algorithm exactly after upper-casing.
        return when (k) {

            "RSA" -> a.contains("RSA")

            "EC", "ECDSA", "EC_EC" -> a.contains("EC") || a.contains("ECDSA")

            else -> a == k
        }
    }

    override fun chooseEngineClientAlias(
        keyType: Array<String?>?,
        issuers: Array<Principal>?,
        engine: SSLEngine?
    ): String? = chooseAlias(keyType, issuers)?.first()?.alias

    /**
     * The single key type is wrapped in an array for chooseAlias. A null key type yields null.
     */
    override fun chooseEngineServerAlias(
        keyType: String?,
        issuers: Array<Principal>?,
        engine: SSLEngine?
    ): String? = keyType?.let { chooseAlias(arrayOf(it), issuers)?.first()?.alias }

    override fun chooseClientAlias(
        keyType: Array<String?>?,
        issuers: Array<Principal>?,
        socket: Socket?
    ): String? = chooseAlias(keyType, issuers)?.first()?.alias

    override fun chooseServerAlias(
        keyType: String?,
        issuers: Array<Principal>?,
        socket: Socket?
    ): String? = keyType?.let { chooseAlias(arrayOf(it), issuers)?.first()?.alias }

    override fun getClientAliases(keyType: String?, issuers: Array<Principal>?): Array<String>? =
        keyType?.let { chooseAlias(arrayOf(it), issuers)?.map { item -> item.alias }?.toTypedArray() }

    override fun getServerAliases(keyType: String?, issuers: Array<Principal>?): Array<String>? =
        keyType?.let { chooseAlias(arrayOf(it), issuers)?.map { item -> item.alias }?.toTypedArray() }

    /**
     * A null or empty alias, a thrown exception or an empty chain all give null.
     */
    override fun getCertificateChain(alias: String?): Array<X509Certificate>? = alias
        ?.takeIf { it.isNotEmpty() }
        ?.let {
            runCatching { resolveChain(it) }.getOrNull()?.let { c -> if (c.isEmpty()) null else c }
        }

    override fun getPrivateKey(alias: String?): PrivateKey? {
        if (alias.isNullOrEmpty()) return null
        return try {
            // pass goes straight to KeyStore.getKey. A key that is not a PrivateKey, or any
            // failure, gives null.
            ks.getKey(alias, pass) as? PrivateKey
        } catch (_: Exception) {
            null
        }
    }

}
