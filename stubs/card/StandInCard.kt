// Stand-in for the identity card's chip (a device, which can't be had here): a card that answers
// the APDUs of the read path from files that the caller gives it: SELECT, READ BINARY,
// GET CHALLENGE, PACE with the CAN given to it (ECDH generic mapping, brainpoolP256r1, AES-128),
// BAC with the MRZ key given to it, and secure messaging (AES or 3DES) once either has run.
// StandInIsoDep is a Robolectric shadow of android.nfc.tech.IsoDep that hands each APDU to it.
package stubs

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import javax.crypto.Cipher
import org.bouncycastle.asn1.teletrust.TeleTrusTNamedCurves
import org.bouncycastle.crypto.BlockCipher
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.engines.DESEngine
import org.bouncycastle.crypto.engines.DESedeEngine
import org.bouncycastle.crypto.macs.CMac
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac
import org.bouncycastle.crypto.modes.CBCBlockCipher
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.bouncycastle.math.ec.ECPoint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

/** files: file id in hex ("0101", "6004") to content; mrzKey: document number, birth and expiry dates with their check digits. */
/** keys: signing keys by the id of their key file ("10FF"), used by PSO COMPUTE DIGITAL SIGNATURE and PSO DECIPHER. */
class StandInCard(private val can: String, private val files: Map<String, ByteArray>, private val mrzKey: String? = null, private val keys: Map<String, PrivateKey> = emptyMap()) {
    private val random = SecureRandom()
    private val curve = TeleTrusTNamedCurves.getByName("brainpoolP256r1")
    private var selected: ByteArray? = null
    private var signingKey: PrivateKey? = null

    private var paceStep = 0
    private var nonce = BigInteger.ZERO
    private var mappedG: ECPoint? = null
    private var cardPoint = ByteArray(0)
    private var terminalPoint = ByteArray(0)
    private var rndIcc = ByteArray(8)

    // secure messaging: null until PACE or BAC has run
    private var ksEnc: ByteArray? = null
    private var ksMac = ByteArray(0)
    private var pendingEnc = ByteArray(0)
    private var ssc = ByteArray(0)
    private var des = false

    /** Number of commands the card has answered. */
    var commands = 0
        private set

    fun process(apdu: ByteArray): ByteArray {
        commands++
        if (ksEnc == null || apdu[0].toInt() and 0x0C != 0x0C) {
            ksEnc = null
            return answer(apdu)
        }
        val plain = unwrap(apdu) ?: return sw(0x6988).also { ksEnc = null }
        return wrap(answer(plain))
    }

    private fun sw(sw: Int, data: ByteArray = ByteArray(0)) = data + byteArrayOf((sw shr 8).toByte(), sw.toByte())

    private fun answer(apdu: ByteArray): ByteArray {
        val data = body(apdu)
        val p1 = apdu[2].toInt() and 0xFF
        val p2 = apdu[3].toInt() and 0xFF
        return when (apdu[1].toInt() and 0xFF) {
            0xA4 -> select(p1, data)
            0xB0 -> {
                val file = selected ?: return sw(0x6986)
                val offset = (p1 shl 8) or p2
                if (offset > file.size) return sw(0x6B00)
                val le = (apdu[apdu.size - 1].toInt() and 0xFF).let { if (it == 0) 256 else it }
                sw(0x9000, file.copyOfRange(offset, minOf(file.size, offset + le)))
            }
            // GET CHALLENGE answers 8 bytes whatever Le asks for. ISO 7816-4 has the card return
            // as many bytes as Le names.
            0x84 -> sw(0x9000, ByteArray(8).also { random.nextBytes(it); rndIcc = it })
            0x22 -> {
                if (p1 == 0x41 && (p2 == 0xB6 || p2 == 0xB8)) {
                    // MSE:SET DST or CT: the card key, by the id of its key file (84)
                    signingKey = keys[tlv(data).firstOrNull { it.first == 0x84 }?.second?.joinToString("") { "%02X".format(it) }]
                    return if (signingKey != null) sw(0x9000) else sw(0x6A88)
                }
                // MSE:SET AT for PACE with the CAN (83 01 02)
                val ref = tlv(data).firstOrNull { it.first == 0x83 }?.second
                // Only the CAN reference 02 is accepted, and the protocol OID in tag 80 is not
                // read. PACE therefore always runs with generic mapping on brainpoolP256r1 and
                // AES-128. A card following ICAO 9303 also takes the MRZ reference 01 and runs the
                // protocol that the OID names.
                if (p1 != 0xC1 || p2 != 0xA4 || ref == null || ref.last().toInt() != 2) return sw(0x6A88)
                paceStep = 1
                sw(0x9000)
            }
            0x86 -> generalAuthenticate(tlv(tlv(data).first().second).firstOrNull()?.second)
            0x82 -> externalAuthenticate(data)
            // PSO COMPUTE DIGITAL SIGNATURE over a DigestInfo, PKCS#1 v1.5
            0x2A -> if (p1 == 0x9E && p2 == 0x9A && signingKey != null)
                sw(0x9000, Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, signingKey) }.doFinal(data))
            // PSO DECIPHER: padding indicator 00, then the cryptogram; the plaintext is returned unpadded
            else if (p1 == 0x80 && p2 == 0x86 && signingKey != null && data.firstOrNull()?.toInt() == 0)
                sw(0x9000, Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, signingKey) }.doFinal(data, 1, data.size - 1))
            else sw(0x6982)
            else -> sw(0x6D00)
        }
    }

    private fun select(p1: Int, data: ByteArray): ByteArray {
        if (p1 == 0x04) return if (data.contentEquals(LDS_AID) || String(data) == "Master.File") sw(0x9000) else sw(0x6A82)
        val id = data.joinToString("") { "%02X".format(it) }
        val file = files[id] ?: if (id == "5015" || id == "3F00") ByteArray(0) else return sw(0x6A82)
        selected = file
        // FCI: 6F, then 85 0A with the file size in its fourth and fifth bytes
        return sw(0x9000, byteArrayOf(0x6F, 0x0C, 0x85.toByte(), 0x0A, 1, 0, 0, (file.size shr 8).toByte(), file.size.toByte(), 0, 0, 0, 0, 0))
    }

    private fun generalAuthenticate(value: ByteArray?): ByteArray {
        val g = curve.g
        when (paceStep) {
            1 -> {
                val s = ByteArray(16).also { random.nextBytes(it) }
                nonce = BigInteger(1, s)
                paceStep = 2
                return sw(0x9000, dynamic(0x80, block(AESEngine(), kdf(can.toByteArray(), 3), s)))
            }
            2 -> {
                val y1 = secret()
                mappedG = g.multiply(nonce).add(curve.curve.decodePoint(value).multiply(y1)).normalize()
                paceStep = 3
                return sw(0x9000, dynamic(0x82, g.multiply(y1).getEncoded(false)))
            }
            3 -> {
                val y2 = secret()
                terminalPoint = value!!
                cardPoint = mappedG!!.multiply(y2).getEncoded(false)
                val k = curve.curve.decodePoint(value).multiply(y2).normalize().xCoord.encoded
                ksEnc = null
                ksMac = kdf(k, 2)
                pendingEnc = kdf(k, 1)
                paceStep = 4
                return sw(0x9000, dynamic(0x84, cardPoint))
            }
            4 -> {
                paceStep = 0
                if (!cmac(ksMac, publicKeyData(cardPoint)).contentEquals(value)) return sw(0x6300)
                ksEnc = pendingEnc
                ssc = ByteArray(16)
                des = false
                return sw(0x9000, dynamic(0x86, cmac(ksMac, publicKeyData(terminalPoint))))
            }
        }
        return sw(0x6985)
    }

    private fun externalAuthenticate(data: ByteArray): ByteArray {
        val seed = MessageDigest.getInstance("SHA-1").digest((mrzKey ?: return sw(0x6985)).toByteArray()).copyOf(16)
        val kEnc = kdf(seed, 1)
        val kMac = kdf(seed, 2)
        val eIfd = data.copyOf(32)
        if (!retailMac(kMac, pad(eIfd, 8)).contentEquals(data.copyOfRange(32, 40))) return sw(0x6300)
        val s = cbc(DESedeEngine(), false, kEnc, ByteArray(8), eIfd)
        if (!s.copyOfRange(8, 16).contentEquals(rndIcc)) return sw(0x6300)
        val kIcc = ByteArray(16).also { random.nextBytes(it) }
        val eIcc = cbc(DESedeEngine(), true, kEnc, ByteArray(8), rndIcc + s.copyOf(8) + kIcc)
        val kSeed = ByteArray(16) { (s[16 + it].toInt() xor kIcc[it].toInt()).toByte() }
        ksEnc = kdf(kSeed, 1)
        ksMac = kdf(kSeed, 2)
        ssc = rndIcc.copyOfRange(4, 8) + s.copyOfRange(4, 8)
        des = true
        return sw(0x9000, eIcc + retailMac(kMac, pad(eIcc, 8)))
    }

    private fun unwrap(apdu: ByteArray): ByteArray? {
        increment()
        val dos = tlv(body(apdu))
        val macInput = ByteArrayOutputStream().apply { write(pad(apdu.copyOf(4), blockSize())) }
        var plain = ByteArray(0)
        var le: ByteArray? = null
        for ((tag, value, encoded) in dos) {
            when (tag) {
                0x87 -> { macInput.write(encoded); plain = unpad(cbc(cipher(), false, ksEnc!!, iv(), value.copyOfRange(1, value.size))) }
                0x97 -> { macInput.write(encoded); le = value }
                // A command without an 8E object is taken with no MAC check at all. A card
                // following ICAO 9303 refuses such a command with 6987.
                0x8E -> if (!mac(macInput.toByteArray()).contentEquals(value)) return null
            }
        }
        val header = byteArrayOf((apdu[0].toInt() and 0xF3).toByte(), apdu[1], apdu[2], apdu[3])
        return header + (if (plain.isNotEmpty()) encodeLc(plain.size) + plain else ByteArray(0)) + (le ?: ByteArray(0))
    }

    /** The command's data, after a short (one byte) or extended (00 and two bytes) Lc. */
    private fun body(apdu: ByteArray): ByteArray = when {
        apdu.size <= 5 -> ByteArray(0)
        apdu[4].toInt() == 0 && apdu.size > 7 -> apdu.copyOfRange(7, 7 + ((apdu[5].toInt() and 0xFF) shl 8 or (apdu[6].toInt() and 0xFF)))
        else -> apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xFF))
    }

    private fun encodeLc(n: Int) = if (n < 0x100) byteArrayOf(n.toByte()) else byteArrayOf(0, (n shr 8).toByte(), n.toByte())

    private fun wrap(response: ByteArray): ByteArray {
        increment()
        val data = response.copyOf(response.size - 2)
        val do87 = if (data.isNotEmpty()) encode(0x87, byteArrayOf(1) + cbc(cipher(), true, ksEnc!!, iv(), pad(data, blockSize()))) else ByteArray(0)
        val do99 = encode(0x99, response.copyOfRange(response.size - 2, response.size))
        return sw(0x9000, do87 + do99 + encode(0x8E, mac(do87 + do99)))
    }

    private fun blockSize() = if (des) 8 else 16
    private fun cipher(): BlockCipher = if (des) DESedeEngine() else AESEngine()
    private fun iv() = if (des) ByteArray(8) else block(AESEngine(), ksEnc!!, ssc)
    private fun mac(data: ByteArray) = pad(ssc + data, blockSize()).let { if (des) retailMac(ksMac, it) else cmac(ksMac, it) }

    private fun increment() {
        var i = ssc.size - 1
        while (i >= 0) { ssc[i] = (ssc[i] + 1).toByte(); if (ssc[i].toInt() != 0) break; i-- }
    }

    private fun secret() = BigInteger(1, ByteArray(32).also { random.nextBytes(it) }).mod(curve.n)

    private fun kdf(seed: ByteArray, counter: Int) =
        MessageDigest.getInstance("SHA-1").digest(seed + byteArrayOf(0, 0, 0, counter.toByte())).copyOf(16)

    private fun publicKeyData(point: ByteArray): ByteArray {
        val oid = byteArrayOf(0x06, 0x0A, 0x04, 0x00, 0x7F, 0x00, 0x07, 0x02, 0x02, 0x04, 0x02, 0x02)
        return byteArrayOf(0x7F, 0x49) + encodeLength(oid.size + 2 + point.size) + oid + encode(0x86, point)
    }

    private fun dynamic(tag: Int, value: ByteArray) = encode(0x7C, encode(tag, value))

    private fun encodeLength(n: Int) = when {
        n < 0x80 -> byteArrayOf(n.toByte())
        n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
        else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
    }

    private fun encode(tag: Int, value: ByteArray) = byteArrayOf(tag.toByte()) + encodeLength(value.size) + value

    /** Simple-TLV objects of one-byte tags: (tag, value, whole object). */
    private fun tlv(data: ByteArray): List<Triple<Int, ByteArray, ByteArray>> {
        val out = ArrayList<Triple<Int, ByteArray, ByteArray>>()
        var pos = 0
        while (pos + 1 < data.size) {
            var len = data[pos + 1].toInt() and 0xFF
            var start = pos + 2
            if (len == 0x81) { len = data[pos + 2].toInt() and 0xFF; start++ }
            else if (len == 0x82) { len = (data[pos + 2].toInt() and 0xFF shl 8) or (data[pos + 3].toInt() and 0xFF); start += 2 }
            out.add(Triple(data[pos].toInt() and 0xFF, data.copyOfRange(start, start + len), data.copyOfRange(pos, start + len)))
            pos = start + len
        }
        return out
    }

    private fun pad(data: ByteArray, size: Int) = data.copyOf((data.size / size + 1) * size).also { it[data.size] = 0x80.toByte() }

    private fun unpad(data: ByteArray) = data.copyOf(data.indexOfLast { it.toInt() != 0 })

    private fun block(engine: BlockCipher, key: ByteArray, data: ByteArray) =
        ByteArray(engine.blockSize).also { engine.init(true, KeyParameter(key)); engine.processBlock(data, 0, it, 0) }

    private fun cbc(engine: BlockCipher, encrypt: Boolean, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray {
        val c = CBCBlockCipher(engine).apply { init(encrypt, ParametersWithIV(KeyParameter(key), iv)) }
        return ByteArray(data.size).also { out -> for (i in data.indices step c.blockSize) c.processBlock(data, i, out, i) }
    }

    private fun cmac(key: ByteArray, data: ByteArray) =
        ByteArray(8).also { CMac(AESEngine(), 64).apply { init(KeyParameter(key)); update(data, 0, data.size); doFinal(it, 0) } }

    private fun retailMac(key: ByteArray, data: ByteArray) =
        ByteArray(8).also { ISO9797Alg3Mac(DESEngine()).apply { init(KeyParameter(key)); update(data, 0, data.size); doFinal(it, 0) } }

    companion object {
        private val LDS_AID = byteArrayOf(0xA0.toByte(), 0, 0, 2, 0x47, 0x10, 1)

        /** DG1 holding the given MRZ text (tag 61, then 5F1F). */
        @JvmStatic
        fun dg1(mrz: String): ByteArray {
            val inner = byteArrayOf(0x5F, 0x1F, mrz.length.toByte()) + mrz.toByteArray()
            return byteArrayOf(0x61, inner.size.toByte()) + inner
        }
    }
}

/** Robolectric shadow of IsoDep that sends each APDU to StandInIsoDep.card. */
@Implements(IsoDep::class)
class StandInIsoDep : ShadowIsoDep() {
    @Implementation
    override fun transceive(data: ByteArray): ByteArray = card!!.process(data)

    companion object {
        @JvmStatic
        var card: StandInCard? = null

        /** An NFC tag offering IsoDep, as the reader hands it over. */
        @JvmStatic
        fun tag(): Tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(3), arrayOf(Bundle()), 0L)
    }
}
