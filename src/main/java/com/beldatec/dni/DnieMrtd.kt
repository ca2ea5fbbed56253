/*
 * Adapts the Dnie card to the MrtdCard interface. It picks the secure-channel constants for each
 * channel type, serves certificates and on-card key handles by alias, and reads the passport data
 * groups. The usrMode flag starts false and is switched on by verifyCaIntermediateIcc. From then
 * on handleDNIConnection, getIfdPrivateKey and getChrCCvIfd use the Dnie3Usr constants instead of
 * the Dnie3Pin ones, so that call has to come before channel setup to take effect. DG1 and DG13
 * come from the connection's dniEF map when it has them; every other data group is read from the
 * card through DataGroups on each access.
 */
package com.beldatec.dni

import com.beldatec.dni.Cwa14890Card.SecureChannelType
import com.beldatec.dni.DataGroups.DATAGROUP
import java.security.Key
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPrivateKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DnieMrtd(
    smartCardMRTDConnection: SmartCardMRTDConnection,
    jseCryptoHelper: JseCryptoHelper,
    notification: SignatureNotification?,
) :
    Dnie(smartCardMRTDConnection, jseCryptoHelper, notification), MrtdCard {
    private val dataGroups: DataGroups = DataGroups(smartCardMRTDConnection)

    /**
     * Once set to true it is never reset, so every later channel setup on this instance uses the
     * user-mode constants.
     */
    private var usrMode = false
    override fun verifyCaIntermediateIcc() {
        usrMode = true
    }

    /**
     * Sets the CA public key reference, then verifies the DVCA certificate, then sets the IFD
     * certificate reference, and picks the user or PIN variant for each step by usrMode. These
     * card commands run for every channel type, including the ones that get an empty array back.
     */
    private fun handleDNIConnection(secureChannelType: SecureChannelType): ByteArray {
        msrSetDst(Dnie3PinCwa14890Constants.REF_C_CV_CA_PUBLIC_KEY)

        val dvcaCvc = if (usrMode)
            Dnie3UsrCwa14890Constants.DVCA_CVC
        else
            Dnie3PinCwa14890Constants.DVCA_CVC
        verifyCertificate(dvcaCvc)

        val cCvIfdRef = if (usrMode)
            Dnie3UsrCwa14890Constants.C_CV_IFD_REF
        else
            Dnie3PinCwa14890Constants.C_CV_IFD_REF
        msrSetDst(cCvIfdRef)

        // EAC_ST runs an additional security operation before returning the channel data
        return when (secureChannelType) {
            SecureChannelType.EAC_ST -> {
                PSO(DnieCwa14890Constants.ST_PSO_DATA, true)
                DnieCwa14890Constants.SECURE_CHANNEL_DATA
            }
            SecureChannelType.PIN,
            SecureChannelType.USER,
            SecureChannelType.AGE_VER,
            -> DnieCwa14890Constants.SECURE_CHANNEL_DATA
            // For these types no channel data is returned, even though the certificate steps above
            // have already gone to the card.
            SecureChannelType.EAC_IS,
            SecureChannelType.EAC_AT,
            SecureChannelType.PACE,
            SecureChannelType.NONE,
            -> ByteArray(0)
        }
    }

    /**
     * Reads a cached elementary file from the connection's dniEF map. An unknown key gives an
     * empty array rather than null.
     */
    override fun EF(key: String): ByteArray = smartCardMRTDConnection.dniEF[key] ?: ByteArray(0)

    val aliases: Array<String>
        get() = arrayOf(
            "CertAutenticacion",
            "CertFirmaDigital",
            "CertCAIntermediaDGP"
        )

    /**
     * If the leaf certificate fails in any way, the result is null. If only the intermediate
     * fails, it is dropped, so the chain holds either the leaf alone or the leaf followed by the
     * intermediate.
     */
    fun getCertificateChain(alias: String): Array<X509Certificate>? {
        val cert = try {
            getCertificate(alias)
        } catch (ex: Throwable) {
            null
        } ?: return null

        val intermediateCert = try {
            certAutoridadIntermedia
        } catch (ex: Throwable) {
            null
        }

        return intermediateCert?.let { arrayOf(cert, it) } ?: arrayOf(cert)

    }

    /**
     * Only the three names listed in aliases are accepted, and any other alias throws
     * IllegalArgumentException.
     */
    override fun getCertificate(alias: String): X509Certificate = when (alias) {
        "CertFirmaDigital" -> {
            getCertFirmaDigital()
        }
        "CertCAIntermediaDGP" -> {
            certAutoridadIntermedia
        }
        "CertAutenticacion" -> {
            getCertAutenticacion()
        }
        else -> throw IllegalArgumentException("Alias no soportado: $alias")
    }

    /**
     * A key that signs on the card, found by the certificate alias.
     */
    fun getPrivateKey(alias: String): Key? = DnieKey.getInstance(getPrivateKeyRef(alias), getCertificate(alias).publicKey)

    /**
     * Retrieves the ID, SerialNumber, of the DNIe card.
     * @return SerialNumber
     */
    override fun getSerialNumber(): ByteArray {
        return GetSerialNumber(0x90)
    }

    fun verifyAge(date: Date): Boolean {
        try {

            val sdf = SimpleDateFormat("yyyyMMdd", Locale.US)
            val formattedDate = sdf.format(date).toByteArray()
            val dateDg =
                ByteArray(formattedDate.size + 0x02) {
                    if (it == 0) 0x12
                    else if (it == 1) formattedDate.size.toByte()
                    else formattedDate[it - 2]
                }

            // The channel data returned here is not kept. The check itself is done by the
            // inherited verifyAge with no arguments.
            handleDNIConnection(SecureChannelType.AGE_VER)
            return verifyAge()

        } catch (ex: ApduConnectionException) {
            // Connection errors are wrapped with the same message. Other exceptions pass through
            // unchanged.
            throw CryptoCardException(ex.message, ex)
        }
    }

    override fun readDni() {
        smartCardMRTDConnection.readDni()
    }

    /**
     * Read Citizen Card data
     */
    override fun readCC() {
        smartCardMRTDConnection.readCC()
    }

    /**
     * Reading another AID is not supported
     */
    override fun readAID(aid: ByteArray) {
        // Always throws, whatever the aid.
        throw UnsupportedOperationException("readAID no implementado")
    }

    /**
     * Read IRESP40 data
     */
    override fun readIresp40() {
        smartCardMRTDConnection.readIresp40()
    }

    override fun readPassport(mrzPrefix: String) {
        smartCardMRTDConnection.readPassport(mrzPrefix)
    }

    /**
     * Each call repeats the full card command sequence in handleDNIConnection.
     */
    override fun getSecureChannelData(secureChannelType: SecureChannelType): ByteArray =
        handleDNIConnection(secureChannelType)

    /**
     * AGE_VER always uses the PIN-set key, whatever usrMode is. Channel types outside PIN, USER
     * and AGE_VER have no IFD key and return null.
     */
    override fun getIfdPrivateKey(secureChannelType: SecureChannelType): RSAPrivateKey? =
        when (secureChannelType) {
            SecureChannelType.PIN ->
                if (usrMode)
                    Dnie3UsrCwa14890Constants.PIN_IFD_PRIVATE_KEY
                else
                    Dnie3PinCwa14890Constants.PIN_IFD_PRIVATE_KEY

            SecureChannelType.AGE_VER ->
                Dnie3PinCwa14890Constants.AGE_IFD_PRIVATE_KEY

            SecureChannelType.USER ->
                if (usrMode)
                    Dnie3UsrCwa14890Constants.USR_IFD_PRIVATE_KEY
                else
                    Dnie3PinCwa14890Constants.USR_IFD_PRIVATE_KEY

            SecureChannelType.EAC_IS,
            SecureChannelType.EAC_AT,
            SecureChannelType.PACE,
            SecureChannelType.EAC_ST,
            SecureChannelType.NONE,
            -> null
        }

    /**
     * Matches getIfdPrivateKey case by case, so a key and its CHR are always taken from the same
     * constant set.
     */
    override fun getChrCCvIfd(secureChannelType: SecureChannelType): ByteArray? =
        when (secureChannelType) {
            SecureChannelType.PIN ->
                if (usrMode)
                    Dnie3UsrCwa14890Constants.PIN_CHR_C_CV_IFD
                else
                    Dnie3PinCwa14890Constants.PIN_CHR_C_CV_IFD

            SecureChannelType.AGE_VER -> Dnie3PinCwa14890Constants.AGE_CHR_C_CV_IFD

            SecureChannelType.USER ->
                if (usrMode)
                    Dnie3UsrCwa14890Constants.USR_CHR_C_CV_IFD
                else
                    Dnie3PinCwa14890Constants.USR_CHR_C_CV_IFD

            SecureChannelType.EAC_IS, SecureChannelType.EAC_AT, SecureChannelType.PACE,
            SecureChannelType.EAC_ST,
            SecureChannelType.NONE,
            -> null
        }

    /**
     * Nothing is cached here, so each access reads the card again. A group of the wrong type fails
     * the cast with ClassCastException.
     */
    override val EFCOM: EF_COM
        get() = dataGroups.ReadDataGroup(DATAGROUP.PASSPORT_EF_COM) as EF_COM

    override val EFSOD: EF_SOD
        get() = dataGroups.ReadDataGroup(DATAGROUP.PASSPORT_EF_SOD) as EF_SOD

    /**
     * Uses the DG1 bytes already held by the connection first, and falls back to a card read
     * through DataGroups.
     */
    override val dataGroup1: DG1
        get() = smartCardMRTDConnection.dniEF["DG1"]?.let { DG1(it) } ?: dataGroups.ReadDataGroup(
            DATAGROUP.PASSPORT_DG_01
        ) as DG1

    override val dataGroup2: DG2
        get() = dataGroups.ReadDataGroup(DATAGROUP.PASSPORT_DG_02) as DG2

    override val dataGroup7: DG7
        get() = dataGroups.ReadDataGroup(DATAGROUP.PASSPORT_DG_07) as DG7

    override val dataGroup11: DG11
        get() = dataGroups.ReadDataGroup(DATAGROUP.PASSPORT_DG_11) as DG11

    override val dataGroup12: DG12
        get() = dataGroups.ReadDataGroup(DATAGROUP.PASSPORT_DG_12) as DG12

    override val dataGroup13: DG13
        /**
         * The annotation declares the exception for Java callers. The lookup order is the same as
         * for dataGroup1: dniEF first, then the card.
         */
        @Throws(CloneNotSupportedException::class)
        get() = smartCardMRTDConnection.dniEF["DG13"]?.let { DG13(it) }
            ?: dataGroups.ReadDataGroup(DATAGROUP.PASSPORT_DG_13) as DG13
}
