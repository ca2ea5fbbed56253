/*
 * Exposes the card as a read-only KeyStore. Only engineLoad with a DnieLoadParameter opens a
 * connection over NFC or the chip reader, builds the DnieMrtd, shares it through the parameter and
 * DnieProvider.mrtd, and fills the alias list. Key and certificate lookups then go to that card
 * object. Before a load the alias list is empty and mrtdCard is null, so lookups return null,
 * false or zero. Every mutating method throws UnsupportedOperationException.
 */
package com.beldatec.dni

import android.nfc.Tag
import android.util.Log

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.UnrecoverableKeyException
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class DnieKeyStoreSpi : KeyStoreSpi() {

    /**
     * Replaced as a whole at the end of each load; entries are treated as private key entries.
     */
    private var aliases: List<String> = ArrayList()
    private var mrtdCard: DnieMrtd? = null
    private var keyStoreType: String? = null

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(aliases)

    override fun engineContainsAlias(alias: String?): Boolean = alias != null && aliases.contains(alias)

    override fun engineDeleteEntry(alias: String?) {
        throw UnsupportedOperationException()
    }

    /**
     * Only an exact PrivateKeyEntry class match counts; subclasses and other entry types return
     * false.
     */
    override fun engineEntryInstanceOf(alias: String?, entryClass: Class<out KeyStore.Entry>?): Boolean =
        alias != null && engineContainsAlias(alias) && entryClass == KeyStore.PrivateKeyEntry::class.java

    /**
     * Card errors are logged and turned into null, so a failed read looks the same as an absent
     * alias.
     */
    override fun engineGetCertificate(alias: String?): java.security.cert.Certificate? {
        if (alias == null) return null
        return try {
            mrtdCard?.getCertificate(alias)
        } catch (t: Throwable) {
            Log.w("DnieKeyStoreSpi", "getCertificate($alias) error: ${t.message}")
            null
        }
    }

    override fun engineGetCertificateAlias(cert: java.security.cert.Certificate?): String? {
        if (cert !is X509Certificate) return null
        // Scans aliases in order, reading each certificate from the card, and returns the first
        // with the same serial number and subject.
        return aliases.firstOrNull { a ->
            val cert2 = engineGetCertificate(a) as? X509Certificate ?: return@firstOrNull false
            cert2.serialNumber == cert.serialNumber && cert2.subjectX500Principal == cert.subjectX500Principal
        }
    }

    /**
     * The chain is the leaf plus, when it can be read, the certificate under the alias
     * "CertCAIntermediaDGP". A failure there shortens the chain to one entry instead of failing.
     */
    override fun engineGetCertificateChain(alias: String?): Array<java.security.cert.Certificate>? {
        if (alias == null) return null
        return try {
            val cert = engineGetCertificate(alias) as? X509Certificate ?: return null
            val intermediate = try {
                mrtdCard?.getCertificate("CertCAIntermediaDGP")
            } catch (_: Throwable) {
                null
            }
            if (intermediate != null) arrayOf<Certificate>(cert, intermediate) else arrayOf<Certificate>(cert)
        } catch (t: Throwable) {
            runCatching { android.util.Log.w("DnieKeyStoreSpi", "getCertificateChain($alias) error: ${t.message}") }
            null
        }
    }

    /**
     * No stored date exists, so every call returns the current time.
     */
    override fun engineGetCreationDate(alias: String?): Date? = Date()

    /**
     * The password is ignored. Results that are not a PrivateKey become null, and failures become
     * UnrecoverableKeyException carrying only the message.
     */
    override fun engineGetKey(alias: String?, password: CharArray?): Key? {
        if (alias == null) return null
        return try {
            when (val k = mrtdCard?.getPrivateKey(alias)) {
                is PrivateKey -> k
                else -> null
            }
        } catch (t: Throwable) {
            throw UnrecoverableKeyException(t.message)
        }
    }

    override fun engineIsCertificateEntry(alias: String?): Boolean = false

    override fun engineIsKeyEntry(alias: String?): Boolean = alias != null && aliases.contains(alias)

    /**
     * Loading from a stream is unsupported; callers must use a LoadStoreParameter.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) {
        throw UnsupportedOperationException()
    }

    override fun engineLoad(param: java.security.KeyStore.LoadStoreParameter?) {
        if (param !is DnieLoadParameter) throw IllegalArgumentException("DnieLoadParameter required")

        val nfcTag: Tag? = param.nfcTag
        // A tag in the parameter selects NFC; without one the chip connection is used.
        val connection: BaseConnection = if (nfcTag != null) {
            NfcConnection(nfcTag)
        } else {
            ChipConnection()
        }

        val mrtdConnection = SmartCardMRTDConnection(connection, param.canList)
        // The connection's CAN and the connection itself are written back to the caller's
        // parameter.
        param.selectedCan = mrtdConnection.can
        param.connection = mrtdConnection

        // The first available type means detect from the card; any other value is used as
        // requested.
        keyStoreType = if (param.keyStoreType == DnieProvider.KEYSTORE_TYPE_AVAILABLE[0]) {
            DnieCard.detectCardType(mrtdConnection)
        } else {
            param.keyStoreType
        }

        val crypto = JseCryptoHelper()

        // The comparison ignores case. Either branch builds the DnieMrtd the same way and
        // publishes it to this store, the provider-wide field and the parameter, so a later load
        // replaces all three.
        if (keyStoreType?.uppercase() == DnieProvider.KEYSTORE_TYPE_AVAILABLE[1].uppercase()) {
            val card = DnieMrtd(mrtdConnection, crypto, param.signatureNotification)
            mrtdCard = card
            DnieProvider.mrtd = card
            param.mrtdCardInfo = card
        } else {
            val card = DnieMrtd(mrtdConnection, crypto, param.signatureNotification)
            mrtdCard = card
            DnieProvider.mrtd = card
            param.mrtdCardInfo = card
        }
        // Falls back to the requested type when detection returned null.
        param.keyStoreType = keyStoreType ?: param.keyStoreType

        val result = ArrayList<String>()
        // Aliases preloaded in the provider take precedence over the ones read from the card
        val providerAliases = runCatching {
            // Reflection reads a static CERT_ALIASES field; if it is missing or not a List, this
            // is null and the card's aliases are used.
            val f = DnieProvider::class.java.getDeclaredField("CERT_ALIASES").apply { isAccessible = true }
            @Suppress("UNCHECKED_CAST")
            f.get(null) as? List<String>
        }.getOrNull()
        // Any failure is only logged, leaving result empty or partly filled rather than failing
        // the load.
        runCatching {
            if (providerAliases != null && providerAliases.isNotEmpty()) {
                result.addAll(providerAliases)
            } else {
                val cardAliases = mrtdCard?.aliases
                if (cardAliases != null) result.addAll(cardAliases.toList())
            }
        }.onFailure { t ->
            runCatching { android.util.Log.w("DnieKeyStoreSpi", "getAliases error: ${t.message}") }
        }

        aliases = result
    }

    override fun engineSetCertificateEntry(alias: String?, cert: java.security.cert.Certificate?) {
        throw UnsupportedOperationException()
    }

    override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out java.security.cert.Certificate>?) {
        throw UnsupportedOperationException()
    }

    override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<java.security.cert.Certificate>?) {
        throw UnsupportedOperationException()
    }

    /**
     * Counts aliases, so it is zero before a successful load.
     */
    override fun engineSize(): Int = aliases.size

    override fun engineStore(stream: OutputStream?, password: CharArray?) {
        throw UnsupportedOperationException()
    }
}
