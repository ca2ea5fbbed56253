package com.beldatec.dni

import android.util.Log
import java.io.IOException
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.BERTags
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERTaggedObject
import org.bouncycastle.asn1.teletrust.TeleTrusTNamedCurves

/**
 * The link with an ICAO chip: opens the connection, runs PACE with the first CAN of the list that
 * the card accepts (secure messaging from then on), and reads the card's files into dniEF, data
 * groups under their names ("DG1", "COM") and other files under their hex id ("6004").
 */
class SmartCardMRTDConnection(private val connection: BaseConnection, canList: Array<String>) {
    private val idch = IsoDepCardHandler(connection)

    /** The CAN that opened PACE. */
    var can: String? = null
        private set

    val dniEF: MutableMap<String, ByteArray> = HashMap()

    init {
        connection.open()
        for (c in canList) {
            try {
                pace(c)
                can = c
                break
            } catch (e: InvalidCanException) {
                Log.i(TAG, "PACE: ${e.message}")
            }
        }
        if (can == null) throw InvalidCanException("PACE: ningún CAN es válido para esta tarjeta")
    }

    fun getIdch(): IsoDepCardHandler = idch

    fun close() = connection.close()

    /** PACE-ECDH with generic mapping on brainpoolP256r1, AES-128 session keys. */
    private fun pace(canValue: String) {
        idch.secureMessaging = null
        MSESetAT(MSESetAT.Authentication.PACE).apply {
            setProtocol(PACE_OID)
            setKeyReference(PACEKeyReference.CAN)
            setDomainParameterRef(MSESetAT.EllipticCurve.brainpoolp256r1)
        }.send(idch)
        val generator = SecureMessagingSessionKeyGenerator()
        val aes = AmAESCrypto()
        val paceECDH = PaceECDH(TeleTrusTNamedCurves.getByName("brainpoolP256r1"))

        val kpi = generator.deriveKey(canValue.toByteArray(Charsets.US_ASCII), SecureMessagingSessionKeyGenerator.SMSMode.PACE_MODE)
        paceECDH.nonce_s = aes.decryptBlock(kpi, generalAuthenticate(true, DynamicAuthenticationData(), 0))
        val x1 = paceECDH.getX1()
        val x2 = paceECDH.getX2(generalAuthenticate(true, DynamicAuthenticationData(1, x1), 2))
        val y2 = generalAuthenticate(true, DynamicAuthenticationData(3, x2), 4)
        val k = paceECDH.getSharedSecret_K(y2)
        val ksenc = generator.deriveKey(k, SecureMessagingSessionKeyGenerator.SMSMode.ENC_MODE)
        val ksmac = generator.deriveKey(k, SecureMessagingSessionKeyGenerator.SMSMode.MAC_MODE)

        val token = GeneralAuthenticate(false, DynamicAuthenticationData(5, aes.getMAC(ksmac, publicKeyData(y2))))
        token.send(idch)
        // The card answers 6300 when the token made from our keys is not its own: another CAN
        if (token.sw != 0x9000) throw InvalidCanException(String.format("PACE: SW 0x%04X", token.sw))
        val cardToken = DynamicAuthenticationData(token.responseBytes()).getDataObject(6)
        if (!aes.getMAC(ksmac, publicKeyData(x2)).contentEquals(cardToken)) throw PaceException("PACE: token del chip no válido")
        idch.secureMessaging = SecureMessaging(AmAESCrypto(), ksenc, ksmac, ByteArray(16))
    }

    private fun generalAuthenticate(chained: Boolean, data: DynamicAuthenticationData, answerTag: Int): ByteArray {
        val ga = GeneralAuthenticate(chained, data)
        ga.send(idch)
        if (ga.sw != 0x9000) throw ApduConnectionException(String.format("PACE: SW 0x%04X", ga.sw))
        return DynamicAuthenticationData(ga.responseBytes()).getDataObject(answerTag)
            ?: throw PaceException("PACE: falta el objeto $answerTag en la respuesta")
    }

    /** Public key data object 7F49 { protocol, 86 point } that the PACE tokens are made over. */
    private fun publicKeyData(point: ByteArray): ByteArray = DERTaggedObject(
        false, BERTags.APPLICATION, 0x49,
        DERSequence(ASN1EncodableVector().apply { add(PACE_OID); add(DERTaggedObject(false, 6, DEROctetString(point))) })
    ).getEncoded("DER")

    fun ReadBinary(p1: Byte, p2: Byte, le: Byte): ByteArray? {
        val response = idch.sendApdu(dnieutils.ReadBinaryFile(p1, p2, le))
        // 6282: end of file reached before le bytes
        return if (response.sw == 0x9000 || response.sw == 0x6282) response.answer else null
    }

    /** Reads length bytes of the selected file, in chunks that fit a protected answer. */
    fun ReadBinaryComplete(length: Int, name: String): ByteArray? {
        val out = java.io.ByteArrayOutputStream()
        while (out.size() < length) {
            val chunk = minOf(0xDF, length - out.size())
            val data = ReadBinary((out.size() shr 8).toByte(), out.size().toByte(), chunk.toByte())
            if (data == null || data.isEmpty()) break
            out.write(data)
        }
        Log.i(TAG, "$name: ${out.size()} bytes")
        return if (out.size() == 0 && length > 0) null else out.toByteArray()
    }

    /** Selects a file of the current application by id; null when the card has no such file. */
    fun SelectFileByIdAndRead(id: ByteArray): ByteArray? {
        val select = SelectFile(SelectFile.SELECT.BY_ID, 0, id)
        select.send(idch)
        if (select.sw != 0x9000) return null
        val length = try {
            SelectFileApduResponse(select.response ?: byteArrayOf()).fileLength
        } catch (e: Exception) {
            // No size in the answer: take it from the file's own tag and length
            tlvSize(ReadBinary(0, 0, 4) ?: return null)
        }
        return ReadBinaryComplete(length, hex.bytesToHex(id))
    }

    private fun tlvSize(header: ByteArray): Int {
        var pos = if (header[0].toInt() and 0x1F == 0x1F) 2 else 1
        val first = header[pos++].toInt() and 0xFF
        if (first < 0x80) return pos + first
        var len = 0
        repeat(first and 0x7F) { len = (len shl 8) or (header[pos++].toInt() and 0xFF) }
        return pos + len
    }

    private fun select(type: SelectFile.SELECT, name: ByteArray) {
        val select = SelectFile(type, 0, name)
        select.send(idch)
        if (select.sw != 0x9000) throw FileNotFoundException(name)
    }

    /** Stores a file read from the card; data groups, EF.COM and EF.SOD go under their names. */
    fun dniEF_put(key: String, value: ByteArray) {
        dniEF[efName(key)] = value
    }

    private fun efName(key: String): String {
        val id = key.uppercase()
        return when {
            id == "011E" -> "COM"
            id == "011D" -> "SOD"
            id.length == 4 && id.startsWith("01") -> "DG" + id.substring(2).toInt(16)
            else -> key
        }
    }

    private fun readFiles(vararg ids: String) {
        for (id in ids) {
            SelectFileByIdAndRead(hex.hexToBuffer(id))?.let { dniEF_put(id, it) }
        }
    }

    /** A file of the LDS application (hex id), from dniEF when already read, else from the card. */
    fun readLdsFile(id: String): ByteArray {
        return dniEF[efName(id)] ?: run {
            select(SelectFile.SELECT.BY_NAME, LDS_AID)
            val bytes = SelectFileByIdAndRead(hex.hexToBuffer(id)) ?: throw FileNotFoundException(hex.hexToBuffer(id))
            dniEF_put(id, bytes)
            bytes
        }
    }

    /** DNIe 3.0/4.0: the ICAO files, then the certificate directory (CDF) of the PKI application. */
    fun readDni() {
        select(SelectFile.SELECT.BY_NAME, LDS_AID)
        readFiles("011E", "0101", "0102", "0107", "010B", "010D")
        select(SelectFile.SELECT.BY_NAME, MASTER_FILE_NAME)
        select(SelectFile.SELECT.BY_ID, hex.hexToBuffer("5015"))
        readFiles("6004")
    }

    /** Residence permit: the ICAO files with the additional personal and document details. */
    fun readIresp40() {
        select(SelectFile.SELECT.BY_NAME, LDS_AID)
        readFiles("011E", "0101", "0102", "010B", "010C")
    }

    /** Portuguese citizen card: the ICAO files. */
    fun readCC() {
        select(SelectFile.SELECT.BY_NAME, LDS_AID)
        readFiles("011E", "0101", "0102", "010B")
    }

    /** Passport: the ICAO files; mrzPrefix (e.g. "P<BOL") names the issuer. */
    fun readPassport(mrzPrefix: String) {
        Log.i(TAG, "readPassport $mrzPrefix")
        select(SelectFile.SELECT.BY_NAME, LDS_AID)
        readFiles("011E", "0101", "0102")
    }

    companion object {
        private const val TAG = "SmartCardMRTDConnection"

        /** id-PACE-ECDH-GM-AES-CBC-CMAC-128 */
        @JvmField
        val PACE_OID = ASN1ObjectIdentifier("0.4.0.127.0.7.2.2.4.2.2")

        /** ICAO LDS application */
        @JvmField
        val LDS_AID = byteArrayOf(0xA0.toByte(), 0, 0, 2, 0x47, 0x10, 1)

        @JvmField
        val MASTER_FILE_NAME = "Master.File".toByteArray()
    }
}
