package com.beldatec.dniwallet

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.util.Date
import java.util.zip.CRC32
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers

/**
 * Signs a shared image inside the image file itself: a private chunk ("dwSg" in PNG, "DWSG" in
 * WebP) holds the app id, the SHA-256 of the image as encoded without the chunk, the signature
 * algorithm, the signature of that hash and the signer's certificate (x5c). With no key given, the
 * app's own EC key signs and its self-signed certificate goes in x5c.
 * verifyImageFile finds the chunk again, recomputes the hash and checks the signature with the
 * certificate's key, the key that the app id resolves to, or the fallback key.
 */
object ImageSignatureChunk {
    private val APP_ID = BuildConfig.APPLICATION_ID.toByteArray()
    /**
     * The eight-byte signature every PNG file starts with.
     */
    private val PNG_SIG = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

    data class Result(val ok: Boolean, val found: Boolean, val hashMatches: Boolean, val appId: String?)

    private class Payload(val appId: ByteArray, val hash: ByteArray, val alg: String, val sig: ByteArray, val x5c: ByteArray)

    private fun payload(image: ByteArray, key: PrivateKey?, alg: String, x5c: ByteArray?): ByteArray {
        // What gets signed is the hash of the whole unsigned image, not the image itself. alg must
        // suit the key, e.g. SHA256withECDSA for the app's own EC key.
        val hash = MessageDigest.getInstance("SHA-256").digest(image)
        // The app's own key is loaded only when no key is given. Its certificate then takes the
        // place of x5c.
        val own = if (key == null) ownKey() else null
        val sig = Signature.getInstance(alg).run { initSign(key ?: own!!.first); update(hash); sign() }
        return ByteArrayOutputStream().also { bos ->
            DataOutputStream(bos).apply {
                // Five fields, each a 4-byte big-endian size followed by its bytes, in the order
                // parse reads them. e.g. the 32-byte hash is written as 00 00 00 20 and then 32
                // bytes; an absent x5c is written as size 0.
                for (part in listOf(APP_ID, hash, alg.toByteArray(), sig, own?.second ?: x5c ?: ByteArray(0))) { writeInt(part.size); write(part) }
            }
        }.toByteArray()
    }

    /** The app's own EC key and self-signed certificate, made on first use and kept in a PKCS#12 file of the app's files. */
    private fun ownKey(): Pair<PrivateKey, ByteArray> {
        val file = File(App.instance.filesDir, "image_signing.p12")
        // The keystore password is the app id.
        val password = APP_ID.toString(Charsets.UTF_8).toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        // An existing file is loaded. Otherwise a 256-bit EC key and a self-signed certificate are
        // made and saved, so later images carry the same certificate.
        if (file.exists()) file.inputStream().use { store.load(it, password) } else {
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            val name = X500Name("CN=" + BuildConfig.APPLICATION_ID)
            val algorithm = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
            val now = System.currentTimeMillis()
            val tbs = V3TBSCertificateGenerator().apply {
                // The serial number is the creation time in ms. Validity runs from creation for 30
                // years of 365 days.
                setSerialNumber(ASN1Integer(now)); setIssuer(name); setSubject(name); setSignature(algorithm)
                setStartDate(Time(Date(now))); setEndDate(Time(Date(now + 30L * 365 * 24 * 3600 * 1000)))
                setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.public.encoded))
            }.generateTBSCertificate()
            val signature = Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(tbs.encoded); sign() }
            // An X.509 certificate is the sequence of the to-be-signed part, the algorithm and the
            // signature bit string.
            val der = DERSequence(arrayOf(tbs, algorithm, DERBitString(signature))).encoded
            val certificate = CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream())
            // load(null, null) starts an empty store; a store must be loaded before setKeyEntry.
            store.load(null, null)
            store.setKeyEntry("image", pair.private, password, arrayOf(certificate))
            file.outputStream().use { store.store(it, password) }
        }
        return store.getKey("image", password) as PrivateKey to store.getCertificate("image").encoded
    }

    private fun parse(bytes: ByteArray): Payload {
        val input = DataInputStream(bytes.inputStream())
        // Reads exactly five fields. A truncated payload throws, and verifyImageFile passes that
        // on.
        val parts = List(5) { ByteArray(input.readInt()).also { p -> input.readFully(p) } }
        return Payload(parts[0], parts[1], String(parts[2]), parts[3], parts[4])
    }

    /** The PNG with the signature chunk put right before IEND (the last 12 bytes). */
    fun addSignedHashToPng(png: ByteArray, key: PrivateKey?, alg: String, x5c: ByteArray?): ByteArray {
        val data = payload(png, key, alg, x5c)
        val type = "dwSg".toByteArray()
        val crc = CRC32().apply { update(type); update(data) }.value.toInt()
        // PNG chunk layout: 4-byte big-endian data length, type, data, then a CRC-32 over type and
        // data only. That is 12 bytes plus the data.
        val chunk = ByteBuffer.allocate(12 + data.size).putInt(data.size).put(type).put(data).putInt(crc).array()
        // Expects IEND to be the last 12 bytes, with nothing after it.
        val end = png.size - 12
        return png.copyOfRange(0, end) + chunk + png.copyOfRange(end, png.size)
    }

    /** The WebP with the signature chunk appended to its RIFF container (sizes kept even, RIFF size updated). */
    fun addSignedHashToWebP(webp: ByteArray, key: PrivateKey?, alg: String, x5c: ByteArray?): ByteArray {
        val data = payload(webp, key, alg, x5c)
        // RIFF chunks are padded to an even size. The size field holds the unpadded length, and
        // the pad byte is the zero left by allocate.
        val pad = data.size and 1
        val chunk = ByteBuffer.allocate(8 + data.size + pad).order(ByteOrder.LITTLE_ENDIAN)
            .put("DWSG".toByteArray()).putInt(data.size).put(data).array()
        val out = webp + chunk
        // The RIFF size at offset 4 counts everything after the first 8 bytes; e.g. a 1000-byte
        // result gets 992.
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).putInt(4, out.size - 8)
        return out
    }

    /** The image as it was before signing and the chunk's payload, or null when there is no chunk. */
    private fun split(f: ByteArray): Pair<ByteArray, ByteArray>? {
        if (f.size > 8 && f.copyOfRange(0, 8).contentEquals(PNG_SIG)) {
            var pos = 8
            while (pos + 12 <= f.size) {
                val len = ByteBuffer.wrap(f, pos, 4).int
                // Cutting out the whole chunk (12 plus len bytes) gives back exactly the bytes
                // that were hashed before signing.
                if (String(f, pos + 4, 4) == "dwSg") return (f.copyOfRange(0, pos) + f.copyOfRange(pos + 12 + len, f.size)) to f.copyOfRange(pos + 8, pos + 8 + len)
                // Steps over each chunk's length, type, data and CRC.
                pos += 12 + len
            }
        } else if (f.size > 12 && String(f, 0, 4) == "RIFF" && String(f, 8, 4) == "WEBP") {
            var pos = 12
            while (pos + 8 <= f.size) {
                val len = ByteBuffer.wrap(f, pos + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
                if (String(f, pos, 4) == "DWSG") {
                    val image = f.copyOfRange(0, pos)
                    // The chunk was appended last, so the image is everything before it, with the
                    // RIFF size set back to match.
                    ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN).putInt(4, image.size - 8)
                    return image to f.copyOfRange(pos + 8, pos + 8 + len)
                }
                // An odd length is followed by one pad byte.
                pos += 8 + len + (len and 1)
            }
        }
        return null
    }

    fun verifyImageFile(f: File, fallbackPublicKey: PublicKey?, publicKeyByAppId: (ByteArray) -> PublicKey?): Result {
        // With no chunk, the result is not found and not ok.
        val (image, raw) = split(f.readBytes()) ?: return Result(false, false, false, null)
        val p = parse(raw)
        val hashOk = MessageDigest.getInstance("SHA-256").digest(image).contentEquals(p.hash)
        // Keys are tried in order: the embedded certificate's key, the key for the app id, then
        // the fallback. Any one that verifies is enough.
        val keys = listOfNotNull(
            p.x5c.takeIf { it.isNotEmpty() }?.let { CertificateFactory.getInstance("X.509").generateCertificate(it.inputStream()).publicKey },
            publicKeyByAppId(p.appId), fallbackPublicKey
        )
        val sigOk = p.sig.isNotEmpty() && keys.any { k ->
            runCatching { Signature.getInstance(p.alg).run { initVerify(k); update(p.hash); verify(p.sig) } }.getOrDefault(false)
        }
        // ok needs both the hash and the signature; hashMatches separates a changed image from a
        // bad signature.
        return Result(hashOk && sigOk, true, hashOk, String(p.appId))
    }
}
