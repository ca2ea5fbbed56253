/*
 * Declares what a card object must offer. Key material and channel data are selected by
 * SecureChannelType, and there are certificate and card checks, serial and challenge access, and
 * file reads by id or Location. Signing takes a DnieMrtdPrivateKeyReference. It holds no state or
 * logic; implementations supply all behaviour.
 */
package com.beldatec.dni

import java.security.interfaces.RSAPrivateKey

/**
 * Interface with functions defined in CWA14890 standard
 */
interface Cwa14890Card {
    enum class SecureChannelType {
        PACE,
        PIN,
        USER,
        AGE_VER,
        EAC_IS,
        EAC_AT,
        EAC_ST,
        NONE,
    }

    /**
     * The nullable result allows no key for a channel type, so callers must check it.
     */
    fun getIfdPrivateKey(type: SecureChannelType): RSAPrivateKey?

    fun getChrCCvIfd(type: SecureChannelType): ByteArray?

    fun getRefIccPrivateKey(): ByteArray

    fun getSerialNumber(): ByteArray

    fun getSecureChannelData(type: SecureChannelType): ByteArray

    fun verifyCaIntermediateIcc()

    fun verifyIcc()

    val iccCertEncoded: ByteArray

    val challenge: ByteArray

    fun getApduConnection(): SmartCardMRTDConnection

    fun msrSetDst(array: ByteArray)

    fun verifyCertificate(certificate: ByteArray)

    fun verifyAge(): Boolean

    fun selectFileByIdAndRead(id: ByteArray): ByteArray

    fun selectFileByLocationAndRead(location: Location): ByteArray

    fun selectCertByLocationAndRead(location: Location): ByteArray

    fun sign(data: ByteArray, dnieMrtdPrivateKeyReference: DnieMrtdPrivateKeyReference, userConsent: Boolean, signWithAuthenticationKey: Boolean): ByteArray
}
