/*
 * Holds fixed key material and certificate bytes for setting up secure channels in the CWA-14890
 * style: two RSA private keys (PIN and USR), one public key for the CA component, and byte arrays
 * for the DVCA CV certificate, the IFD certificate reference, and the PIN and USR IFD certificates
 * with their holder references. Each key is an anonymous object that implements the java.security
 * interface directly, so no KeyFactory is involved. Every value sits in the companion object and
 * is marked @JvmField, so Java callers read it as a static field of the class.
 */
package com.beldatec.dni

import java.math.BigInteger
import java.security.PublicKey
import java.security.interfaces.RSAPrivateKey

class Dnie3UsrCwa14890Constants {
    companion object {
        @JvmField
        val PIN_IFD_PRIVATE_KEY: RSAPrivateKey = object : RSAPrivateKey {
            // The signum 1 makes BigInteger read the bytes as an unsigned big-endian magnitude, so
            // a leading byte of 0x80 or above still gives a positive value.
            private val ifdModulus: BigInteger =
                BigInteger(1, byteArrayOf())
            private val ifdPrivateExponent: BigInteger =
                BigInteger(1, byteArrayOf())

            override fun getAlgorithm(): String {
                return "RSA"
            }

            override fun getEncoded(): ByteArray {
                // Returns a copy so that a caller who changes the result cannot change the shared
                // key object.
                return encoded.copyOf()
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

            // Declared after getEncoded but set while the object is built, so it already holds its
            // value before any caller can reach getEncoded.
            private val encoded: ByteArray = byteArrayOf()
        }

        @JvmField
        val CA_COMPONENT_PUBLIC_KEY: PublicKey = object : PublicKey {
            override fun getAlgorithm(): String {
                return "RSA"
            }

            override fun getEncoded(): ByteArray {
                return encoded.copyOf()
            }

            override fun getFormat(): String {
                return ""
            }

            private val encoded: ByteArray = byteArrayOf()
        }

        @JvmField
        val USR_IFD_PRIVATE_KEY: RSAPrivateKey = object : RSAPrivateKey {
            private val ifdModulus: BigInteger =
                BigInteger(1, byteArrayOf())
            private val ifdPrivateExponent: BigInteger =
                BigInteger(1, byteArrayOf())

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
                return ifdModulus
            }

            override fun getPrivateExponent(): BigInteger {
                return ifdPrivateExponent
            }

            private val encoded: ByteArray = byteArrayOf()
        }


        /**
         * CV Certificate of the DVCA.
         */
        @JvmField
        val DVCA_CVC: ByteArray = byteArrayOf()

        /**
         * Reference of the CV ifd certificate/key pair.
         */
        @JvmField
        val C_CV_IFD_REF: ByteArray = byteArrayOf()

        /**
         * CV ifd certificate/key pair used (FOR THE PIN).
         */
        @JvmField
        val PIN_C_CV_IFD: ByteArray = byteArrayOf()

        /**
         * Certification Holder Reference for the PIN CV ifd certificate/key.
         */
        @JvmField
        val PIN_CHR_C_CV_IFD: ByteArray = byteArrayOf()

        /**
         * CV ifd certificate/key pair used (FOR THE USR).
         */
        @JvmField
        val USR_C_CV_IFD: ByteArray = byteArrayOf()

        /**
         * Certification Holder Reference for the USR CV ifd certificate/key.
         */
        @JvmField
        val USR_CHR_C_CV_IFD: ByteArray = byteArrayOf()
    }

}
