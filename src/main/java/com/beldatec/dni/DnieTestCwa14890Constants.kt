/*
 * Groups fixed byte strings and RSA key objects for a card test under a companion object; the
 * private constructor means nothing is instantiated, and callers read each value directly.
 * Certificate data and reference byte pairs are kept as raw arrays. The key objects are anonymous
 * implementations of the JCA key interfaces that return values built in memory.
 */
package com.beldatec.dni

import java.math.BigInteger
import java.security.PublicKey
import java.security.interfaces.RSAPrivateKey
import java.util.Arrays

/**
 * Holds CWA 14890-1 compliant data and keys for the DNI test card.
 */
class DnieTestCwa14890Constants private constructor() {
    companion object {
        @JvmField
        val REF_C_CV_CA_PUBLIC_KEY = byteArrayOf(0x02, 0x0F)
        @JvmField
        val DVCA_CVC = byteArrayOf(
        )

        @JvmField
        val C_CV_IFD_REF = byteArrayOf(
        )

        // ICC key params.
        @JvmField
        val REF_ICC_PRIVATE_KEY = byteArrayOf(0x02, 0x1F.toByte())

        @JvmField
        val PIN_C_CV_IFD = byteArrayOf(
        )
        @JvmField
        val PIN_CHR_C_CV_IFD = byteArrayOf(
        )
        /**
         * An anonymous RSAPrivateKey that returns its modulus and exponent straight from in-memory
         * BigIntegers; the USR key below follows the same shape.
         */
        @JvmField
        val PIN_IFD_PRIVATE_KEY: RSAPrivateKey = object : RSAPrivateKey {
            // Signum 1 reads the bytes as an unsigned big-endian magnitude, so a first byte of
            // 0x80 or above still yields a positive number.
            private val ifdModulus = BigInteger(
                1,
                byteArrayOf(
                )
            )
            private val ifdPrivateExponent = BigInteger(
                1,
                byteArrayOf(
                )
            )
            private val encoded = ByteArray(
                0
            )

            override fun getAlgorithm(): String {
                return "RSA"
            }

            override fun getEncoded(): ByteArray {
                // Returns a fresh copy, so a caller changing the result cannot alter the stored
                // encoding.
                return Arrays.copyOf(encoded, encoded.size)
            }

            override fun getFormat(): String {
                return ""
            }

            override fun getModulus(): BigInteger {
                return ifdModulus
            }

            override fun getPrivateExponent(): BigInteger {
                return ifdPrivateExponent
            }
        }
        @JvmField
        val USR_C_CV_IFD = byteArrayOf(
        )
        @JvmField
        val USR_CHR_C_CV_IFD = byteArrayOf(
        )
        @JvmField
        val USR_IFD_PRIVATE_KEY: RSAPrivateKey = object : RSAPrivateKey {
            private val ifdModulus = BigInteger(
                1,
                byteArrayOf(
                )
            )
            private val ifdPrivateExponent = BigInteger(
                1,
                byteArrayOf(
                )
            )
            private val encoded = ByteArray(
                0
            )

            override fun getAlgorithm(): String {
                return "RSA"
            }

            override fun getEncoded(): ByteArray {
                return Arrays.copyOf(encoded, encoded.size)
            }

            override fun getFormat(): String {
                return ""
            }

            override fun getModulus(): BigInteger {
                return ifdModulus
            }

            override fun getPrivateExponent(): BigInteger {
                return ifdPrivateExponent
            }
        }

        // Test CA public key.
        @JvmField
        val CA_COMPONENT_PUBLIC_KEY: PublicKey = object : PublicKey {
            // Follows the same pattern for a PublicKey, which defines only algorithm, encoding and
            // format.
            private val encoded = ByteArray(
                0
            )

            override fun getAlgorithm(): String {
                return "RSA"
            }

            override fun getEncoded(): ByteArray {
                return Arrays.copyOf(encoded, encoded.size)
            }

            override fun getFormat(): String {
                return ""
            }
        }
    }
}
