/*
 * Runs the PCD side of an elliptic-curve PACE exchange on the curve passed in. Calls must come in
 * order: getX1 makes the first ephemeral key pair. getX2 then builds the mapped generator from
 * nonce_s and the card's Y1, and makes the second key pair on it. getSharedSecret_K last
 * multiplies the card's Y2 by the second private scalar. Each card point passes through
 * decodeCardPoint, which throws PaceException for bad input.
 */
package com.beldatec.dni

import java.math.BigInteger
import java.security.SecureRandom
import java.security.Security
import java.util.Random

import org.bouncycastle.asn1.x9.X9ECParameters
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.math.ec.ECCurve
import org.bouncycastle.math.ec.ECPoint

class PaceECDH(cp: X9ECParameters) : Pace() {
    private var PCD_SK_x1: BigInteger? = null
    private var PCD_PK_X1: ECPoint? = null
    private var PICC_PK_Y2: ECPoint? = null
    private var PCD_SK_x2: BigInteger? = null
    private var PCD_PK_X2: ECPoint? = null

    private val secureRandom: SecureRandom = SecureRandom()
    private val pointG: ECPoint = cp.g
    private val curve: ECCurve.Fp = cp.curve as ECCurve.Fp

    init {
        secureRandom.setSeed(Random().nextLong())
    }

    /**
     * Only works after getSharedSecret_K, because that is the only place PICC_PK_Y2 is set. It
     * then holds the card key from that call.
     */
    fun getPiccY2XCoord(): ByteArray {
        return PICC_PK_Y2!!.normalize().xCoord.encoded
    }

    override fun getSharedSecret_K(y2: ByteArray): ByteArray {
        // PCD_SK_x2 is set only in getX2, so that call must come first.
        PICC_PK_Y2 = decodeCardPoint(y2)

        // The field element's encoding keeps the field size, leading zeros included
        val PCD_PICC_SHARED_SECRET =
            PICC_PK_Y2!!.multiply(PCD_SK_x2).normalize().xCoord.encoded

        // The result is kept in b and also returned.
        b = PCD_PICC_SHARED_SECRET

        return PCD_PICC_SHARED_SECRET
    }

    override fun getX1(): ByteArray {
        // The scalar takes one byte per 8 field bits; a 256-bit field gives 32 random bytes.
        val randomLen = (curve.fieldSize / 8)

        val randomBytes = ByteArray(randomLen)
        this.secureRandom.nextBytes(randomBytes)
        val random = BigInteger(1, randomBytes)
        this.PCD_SK_x1 = random
        this.PCD_PK_X1 = pointG.multiply(random)

        // false selects the uncompressed form: a 0x04 byte, then X and Y at full field size.
        return this.PCD_PK_X1!!.getEncoded(false)
    }

    override fun getX2(y1: ByteArray): ByteArray {
        // nonce_s must already be set, or the !! throws; its bytes are read as an unsigned number.
        val s = BigInteger(1, nonce_s!!)
        val sG = pointG.multiply(s)
        val PICC_PK_Y1 = decodeCardPoint(y1)

        // The mapped generator is s·G + x1·Y1, so PCD_SK_x1 from getX1 must already be set.
        val mappedG = sG.add(PICC_PK_Y1.multiply(this.PCD_SK_x1))
        val randomLen = (curve.fieldSize / 8)

        val randomBytes = ByteArray(randomLen)
        this.secureRandom.nextBytes(randomBytes)

        this.PCD_SK_x2 = BigInteger(1, randomBytes)
        this.PCD_PK_X2 = mappedG.multiply(this.PCD_SK_x2)

        return this.PCD_PK_X2!!.getEncoded(false)
    }

    private fun decodeCardPoint(encoded: ByteArray): ECPoint {
        val point = try {
            curve.decodePoint(encoded)
        } catch (e: Exception) {
            throw PaceException("Invalid card public key: ${e.message}")
        }
        // Infinity and off-curve points are rejected before being multiplied by a private scalar.
        if (point.isInfinity() || !point.isValid()) {
            throw PaceException("Invalid card public key")
        }
        return point
    }


    companion object {
        // Register BouncyCastle as the first security provider
        init {
            // This runs once, when the class is first used; position 1 puts BouncyCastle ahead of
            // the other providers.
            Security.insertProviderAt(BouncyCastleProvider(), 1)
        }
    }

}
