/*
 * Puts a certificate directory, a private-key directory, a compressed certificate file and an RSA
 * private key on StandInCard. It then uses DnieProvider's DNIWalletKS key store, loaded from that
 * card, to sign, verify PSS, decrypt, and load through NFCCommReaderFragment. One RSA key pair is
 * both the card's private key and the certificate's public key, so results made through the
 * provider can be checked with the default Signature and Cipher. cardKeyStore must run before
 * StandInIsoDep.tag() is used, because it sets the card the tag answers for.
 */
package com.beldatec.dni

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.beldatec.dni.NFCCommReaderFragment.NFCCommReaderFragmentListener.NFC_callback_notify as Notify
import com.beldatec.dniwallet.R
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.Deflater
import javax.crypto.Cipher
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERTaggedObject
import org.bouncycastle.asn1.DERUTF8String
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.Certificate
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.util.encoders.Hex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StandInCard
import stubs.StandInIsoDep

/** KeyStore DNIWalletKS of DnieProvider, loaded from a stand-in card, signs with the card's key. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInIsoDep::class])
class SigningTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own 2048-bit pair.
     */
    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    /**
     * A self-signed certificate for CN=cn, valid from now for one day (86,400,000 ms), over
     * keyPair's public key. The TBS part is signed with SHA256withRSA and assembled by hand as
     * TBS, algorithm and signature bits.
     */
    private fun certificate(cn: String): ByteArray {
        val algId = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
        val tbs = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(1)); setIssuer(X500Name("CN=$cn")); setSubject(X500Name("CN=$cn"))
            setStartDate(Time(Date())); setEndDate(Time(Date(System.currentTimeMillis() + 86_400_000L)))
            setSignature(algId); setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.public.encoded))
        }.generateTBSCertificate()
        val sig = Signature.getInstance("SHA256withRSA").apply { initSign(keyPair.private); update(tbs.encoded) }.sign()
        return Certificate.getInstance(DERSequence(arrayOf(tbs, algId, DERBitString(sig)))).encoded
    }

    /** A certificate file as the DNIe stores it: both lengths (little-endian), then zlib. */
    private fun compressed(data: ByteArray): ByteArray {
        // The buffer is 64 bytes larger than the input so one deflate call holds the whole output;
        // copyOf then trims it to the count deflate returns.
        val z = ByteArray(data.size + 64).let { out -> out.copyOf(Deflater().apply { setInput(data); finish() }.deflate(out)) }
        // Four little-endian bytes, for example 300 as 2C 01 00 00.
        fun le(n: Int) = byteArrayOf(n.toByte(), (n shr 8).toByte(), (n shr 16).toByte(), (n shr 24).toByte())
        // The second length is the compressed size plus 8, the two 4-byte length fields, so it is
        // the whole file's length.
        return le(data.size) + le(z.size + 8) + z
    }

    private fun path(file: String) = DERSequence(DEROctetString(Hex.decode(file)))

    /**
     * The two directory entries share identifier 4346. The card's file 7005 and key 1100 carry the
     * last four hex digits of the paths the entries name.
     */
    private fun cardKeyStore(): Pair<DnieProvider, KeyStore> {
        val cdf = DERSequence(arrayOf(
            DERSequence(DERUTF8String("CertFirmaDigital")), DERSequence(DEROctetString(Hex.decode("4346"))),
            DERTaggedObject(true, 1, DERSequence(path("3F0050157005"))),
        )).encoded
        val prkdf = DERSequence(arrayOf(
            DERSequence(DERUTF8String("KprivFirmaDigital")), DERSequence(DEROctetString(Hex.decode("4346"))),
            DERTaggedObject(true, 1, DERSequence(arrayOf(path("3F0050151100"), ASN1Integer(2048)))),
        )).encoded
        StandInIsoDep.card = StandInCard(
            "123456",
            mapOf("6004" to cdf, "6001" to prkdf, "7005" to compressed(certificate("FIRMA DIGITAL"))),
            keys = mapOf<String, PrivateKey>("1100" to keyPair.private),
        )
        val provider = DnieProvider()
        val keyStore = KeyStore.getInstance("DNIWalletKS", provider)
        keyStore.load(DnieLoadParameter.getBuilder("123456", StandInIsoDep.tag()).build())
        return provider to keyStore
    }

    @Test
    fun keyStoreSignsWithTheCardKeyOverPace() {
        val (provider, keyStore) = cardKeyStore()
        val cert = keyStore.getCertificate("CertFirmaDigital") as X509Certificate
        assertEquals("CN=FIRMA DIGITAL", cert.subjectX500Principal.name)
        val signature = Signature.getInstance("SHA256withRSA", provider).run {
            // The key comes from the key store with no password, and signing goes through
            // `provider`. The signature made must verify with the certificate's public key under
            // the default provider.
            initSign(keyStore.getKey("CertFirmaDigital", null) as PrivateKey)
            update("documento".toByteArray())
            sign()
        }
        assertTrue(Signature.getInstance("SHA256withRSA").run { initVerify(cert.publicKey); update("documento".toByteArray()); verify(signature) })
    }

    @Test
    fun pssSignatureVerifiesThroughTheProvider() {
        val (provider, keyStore) = cardKeyStore()
        // The PSS signature is made off the card with BouncyCastle; only verification goes through
        // `provider`, with the card certificate's public key.
        val pss = Signature.getInstance("SHA256withRSA/PSS", BouncyCastleProvider()).run { initSign(keyPair.private); update("documento".toByteArray()); sign() }
        val verifier = Signature.getInstance("SHA256withRSA/PSS", provider).apply { initVerify(keyStore.getCertificate("CertFirmaDigital").publicKey) }
        assertTrue(verifier.run { update("documento".toByteArray()); verify(pss) })
    }

    /** The reader fragment, handed the tag by the NFC adapter, shows its progress and loads the card's key store. */
    @Test
    fun readerFragmentShowsItsProgressAndLoadsTheKeyStore() {
        cardKeyStore()
        // Declares NFC support so that NfcAdapter.getDefaultAdapter below gives an adapter to
        // dispatch the tag through.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val progress = TextView(activity).also { activity.setContentView(it, ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)) }
        // A thread-safe list, because the loop below polls it while notifications may come from
        // another thread.
        val notified = CopyOnWriteArrayList<Notify>()
        val fragment = NFCCommReaderFragment().apply {
            arguments = Bundle().apply { putString(NFCCommReaderFragment.CAN_ARGUMENT_KEY_STRING, "123456") }
            setReaderListener(object : NFCCommReaderFragment.NFCCommReaderFragmentListener {
                override fun doNotify(type: Notify, message: String?) {
                    notified.add(type)
                    // Only NFC_TASK_UPDATE messages reach the text view, so it ends up showing the
                    // last one.
                    if (type == Notify.NFC_TASK_UPDATE) progress.text = message
                }
                override fun getCanToStore(keyStore: KeyStore?, can: String?, cardInfo: MrtdCard?, keyStoreType: String?): CANSpecDO? = null
            })
        }
        // commitNow attaches the fragment at once; idling the looper then runs its pending
        // main-thread work before the tag arrives.
        activity.supportFragmentManager.beginTransaction().add(fragment, "nfc").commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(StandInIsoDep.tag())
        // Polls up to 400 times, 25 ms apart (about 10 seconds), idling the main looper each time
        // until READER_CLOSE is notified. A timeout ends the loop silently and the asserts below
        // fail.
        for (i in 0 until 400) if (Notify.READER_CLOSE !in notified) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        assertEquals(activity.getString(R.string.nfc_access), progress.text.toString())
        assertTrue(Notify.NFC_TASK_FINISHED in notified)
        // The fragment's own key store, loaded during the read, finds the certificate under its
        // label.
        assertEquals("CN=FIRMA DIGITAL", (fragment.keyStore!!.getCertificate("CertFirmaDigital") as X509Certificate).subjectX500Principal.name)
    }

    @Test
    fun cipherDecryptsWithTheCardKey() {
        val (provider, keyStore) = cardKeyStore()
        // Encryption uses the certificate's public key off the card, so only decryption needs the
        // card key through `provider`.
        val cryptogram = Cipher.getInstance("RSA/ECB/PKCS1Padding").run {
            init(Cipher.ENCRYPT_MODE, keyStore.getCertificate("CertFirmaDigital").publicKey)
            doFinal("clave de sesion".toByteArray())
        }
        val plain = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider).run {
            init(Cipher.DECRYPT_MODE, keyStore.getKey("CertFirmaDigital", null))
            doFinal(cryptogram)
        }
        assertEquals("clave de sesion", String(plain))
    }
}
