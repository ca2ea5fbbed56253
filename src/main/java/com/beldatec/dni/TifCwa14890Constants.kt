/*
 * Holds fixed byte arrays and key objects as static fields that Java reaches through @JvmField
 * without an instance. Two RSAPrivateKey objects and one PublicKey are anonymous classes over
 * private fixed values, so callers use them through the standard java.security key interfaces.
 * Nothing here links a byte array to a key; callers choose which go together.
 */
package com.beldatec.dni

import java.math.BigInteger
import java.security.PublicKey
import java.security.interfaces.RSAPrivateKey

class TifCwa14890Constants
/**
 * The private constructor stops instantiation, so every value lives in the companion object.
 */
private constructor() {

    companion object {

        /**
         * Exposed as a plain static field with no getter, and the same mutable array is shared by
         * every caller.
         */
        @JvmField
        val PIN_C_CV_IFD = byteArrayOf()

        @JvmField
        val PIN_CHR_C_CV_IFD = byteArrayOf()

        @JvmField
        val PIN_IFD_PRIVATE_KEY: RSAPrivateKey = object : RSAPrivateKey {
            // BigInteger(1, bytes) reads the bytes as an unsigned big-endian magnitude, so byte
            // 0xFF gives 255, not -1.
            private val modulus = BigInteger(1,

                    byteArrayOf()

            )
            private val privateExponent = BigInteger(1,

                    byteArrayOf()

            )
            private val encoded = byteArrayOf()

            override fun getAlgorithm(): String {
                return "RSA"
            }

            override fun getEncoded(): ByteArray {
                // Returns a fresh copy on each call, so a caller changing the result cannot alter
                // the stored bytes.
                return encoded.copyOf()
            }

            override fun getFormat(): String {
                return ""
            }

            override fun getModulus(): BigInteger {
                // Returns the same BigInteger each time; it is immutable, so callers cannot change
                // it.
                return modulus
            }

            override fun getPrivateExponent(): BigInteger {
                return privateExponent
            }
        }

        @JvmField
        val USR_C_CV_IFD = byteArrayOf()

        @JvmField
        val USR_CHR_C_CV_IFD = byteArrayOf()

        @JvmField
        val USR_IFD_PRIVATE_KEY: RSAPrivateKey = object : RSAPrivateKey {
            private val modulus = BigInteger(1,

                    byteArrayOf()

            )
            private val privateExponent = BigInteger(1,

                    byteArrayOf()

            )
            private val encoded = byteArrayOf()

            override fun getAlgorithm(): String {
                return "RSA"
            }

            override fun getEncoded(): ByteArray {
                return encoded.copyOf()
            }

            override fun getFormat(): String {
                return ""
            }

            override fun getModulus(): BigInteger {
                return modulus
            }

            override fun getPrivateExponent(): BigInteger {
                return privateExponent
            }
        }

        /**
         * Exposes no modulus or exponent, so a caller needing them must parse getEncoded().
         */
        @JvmField
        val CA_COMPONENT_PUBLIC_KEY: PublicKey = object : PublicKey {
            private val encoded = byteArrayOf()

            override fun getAlgorithm(): String {
                return "RSA"
            }

            override fun getEncoded(): ByteArray {
                return encoded.copyOf()
            }

            override fun getFormat(): String {
                return ""
            }
        }

        @JvmField
        val emptyByteArrayA = byteArrayOf()

        @JvmField
        val emptyByteArrayB = byteArrayOf()
    }
}
