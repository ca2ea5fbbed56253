package com.beldatec.dni

import java.math.BigInteger
import java.security.interfaces.RSAPrivateKey

/**
 * Terminal (IFD) keys and certificates of the DNIe 3.0 PIN, user and age channels. They are
 * hidden material that this copy of the project does not hold: empty, like the other
 * Cwa14890Constants, so a channel that needs them stops at their use.
 */
class Dnie3PinCwa14890Constants {
    companion object {
        /**
         * An anonymous object keeps these fields non-null and typed as RSAPrivateKey.
         */
        private fun absentKey(): RSAPrivateKey = object : RSAPrivateKey {
            override fun getAlgorithm() = "RSA"
            override fun getEncoded() = byteArrayOf()
            override fun getFormat() = ""
            override fun getModulus(): BigInteger = BigInteger.ZERO
            override fun getPrivateExponent(): BigInteger = BigInteger.ZERO
        }

        @JvmField val REF_C_CV_CA_PUBLIC_KEY: ByteArray = byteArrayOf()
        @JvmField val DVCA_CVC: ByteArray = byteArrayOf()
        @JvmField val C_CV_IFD_REF: ByteArray = byteArrayOf()
        @JvmField val PIN_IFD_PRIVATE_KEY: RSAPrivateKey = absentKey()
        @JvmField val USR_IFD_PRIVATE_KEY: RSAPrivateKey = absentKey()
        @JvmField val AGE_IFD_PRIVATE_KEY: RSAPrivateKey = absentKey()
        @JvmField val PIN_CHR_C_CV_IFD: ByteArray = byteArrayOf()
        @JvmField val USR_CHR_C_CV_IFD: ByteArray = byteArrayOf()
        @JvmField val AGE_CHR_C_CV_IFD: ByteArray = byteArrayOf()
    }
}
