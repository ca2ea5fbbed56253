/*
 * Abstract base for talking to a DNIe card over an NFC connection. It wraps APDU commands (select,
 * read, challenge, internal and external authenticate, MSE and PSO) and sends each one through
 * smartCardMRTDConnection.getIdch(). The secureChannelType field records which channel is open, so
 * repeated OpenSecureChannel calls do nothing, and useKey switches channels before it signs or
 * deciphers. Most methods turn SecureMessagingException into ApduConnectionException. Many of them
 * swallow IOException and return 0, false or an empty array instead. Subclasses read the
 * certificates and load the key references.
 */
package com.beldatec.dni

import android.util.Log
import com.beldatec.dniwallet.App
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import org.bouncycastle.util.encoders.Hex

abstract class DnieCard constructor(
    var smartCardMRTDConnection: SmartCardMRTDConnection,
    var jseCryptoHelper: JseCryptoHelper,
    var signatureNotification: SignatureNotification?
) : CryptoCard, Cwa14890Card {
    /**
     * Must be assigned before verifyIcc runs; reading it earlier throws, and verifyIcc reports
     * that as a SecureChannelException.
     */
    lateinit var intermediateCaCerICC: X509Certificate

    /**
     * Starts as PACE, so a first OpenSecureChannel(PACE) call returns at once without sending
     * anything.
     */
    var secureChannelType = Cwa14890Card.SecureChannelType.PACE
    /**
     * Assigned only when a PIN or USER channel is opened.
     */
    private var secureMessaging: SecureMessaging? = null

    abstract fun ReadCertificates(cdf: Cdf, reload: Boolean)
    abstract fun loadKeyReferences(prKdf: PrKdf)

    companion object {
        @JvmField protected val CERT_ICC_FILE_ID = byteArrayOf(0x60.toByte(), 0x1F.toByte())
        @JvmField protected val CERT_AIC_FILE_ID = byteArrayOf(0x60.toByte(), 0x20.toByte())
        @JvmField protected val OS_FILE_ID = byteArrayOf(0x2F.toByte(), 0x03.toByte())
        @JvmField protected val MASTER_FILE_NAME = "Master.File".toByteArray()

        private val ATR_MASK = byteArrayOf(
            0xFF.toByte(), 0xFF.toByte(), 0x00.toByte(), 0xFF.toByte(), 0xFF.toByte(),
            0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(),
            0xFF.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte(),
            0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0xFF.toByte(), 0xFF.toByte()
        )

        @JvmField
        protected val CDF_LOCATION = Location("50156004")

        @JvmField
        protected val PRKDF_LOCATION = Location("50156001")

        @JvmField
        protected val AID_ESIGN = byteArrayOf(
            0xA0.toByte(), 0x00.toByte(), 0x00.toByte(), 0x01.toByte(),
            0x67.toByte(), 0x45.toByte(), 0x53.toByte(), 0x49.toByte(),
            0x47.toByte(), 0x4E.toByte()
        )

        // Returns the file length parsed from the SELECT response, and treats a missing response
        // as an empty array. An IOException gives 0, which leaves the callers below with nothing
        // to read.
        @Throws(ApduConnectionException::class)
        @JvmStatic
        fun SelectFileWithId(idIn: ByteArray, smartCardMRTDConnection: SmartCardMRTDConnection): Int {
            try {
                val aSelectFile = SelectFile(SelectFile.SELECT.BY_ID, 0, idIn)
                aSelectFile.send(smartCardMRTDConnection.getIdch())
                return SelectFileApduResponse(aSelectFile.response ?: byteArrayOf()).fileLength
            } catch (e: SecureMessagingException) {
                throw ApduConnectionException(e.message ?: "Unknown error")
            } catch (e: IOException) {
                return 0
            }
        }

        // Selects by name and raises FileNotFoundException on either of the two status words
        // below; an IOException is ignored without notice.
        @JvmStatic
        fun SelectFileWithName(name: ByteArray, smartCardMRTDConnection: SmartCardMRTDConnection) {
            try {
                val aSelectFile = SelectFile(SelectFile.SELECT.BY_NAME, 0, name)
                aSelectFile.send(smartCardMRTDConnection.getIdch())
                val sw = aSelectFile.sw
                // 0x6283: selected file invalidated, 0x6A82: file not found
                if (sw == 0x6283 || sw == 0x6A82) {
                    throw FileNotFoundException(name)
                }
            } catch (e: SecureMessagingException) {
                throw ApduConnectionException(e.message ?: "Unknown error")
            } catch (_: IOException) {
            }
        }

        @JvmStatic
        fun deflate(data: ByteArray): ByteArray {
            try {
                val offLen = (data[3].toInt() and 0xFF shl 24) +
                        (data[2].toInt() and 0xFF shl 16) +
                        (data[1].toInt() and 0xFF shl 8) +
                        (data[0].toInt() and 0xFF)

                val comLen = (data[7].toInt() and 0xFF shl 24) +
                        (data[6].toInt() and 0xFF shl 16) +
                        (data[5].toInt() and 0xFF shl 8) +
                        (data[4].toInt() and 0xFF)

                // offLen turns negative when its top byte is 0x80 or above; comLen below 8 cannot
                // cover the header, and comLen above data.size means the input is cut short.
                if (offLen < 0 || comLen < 8 || comLen > data.size) {
                    throw DataFormatException("Longitud de certificado no valida")
                }
                val zbData = ByteArray(comLen - 8)
                System.arraycopy(data, 8, zbData, 0, zbData.size)

                // When the two lengths are equal the payload is stored uncompressed and is
                // returned as it is.
                return if (offLen == comLen) {
                    zbData
                } else {
                    val decompresser = Inflater()
                    try {
                        decompresser.setInput(zbData)
                        val decOut = ByteArrayOutputStream()
                        val buffer = ByteArray(4096)
                        // Each inflate asks for no more than the bytes still missing, so the
                        // output never grows past offLen.
                        while (decOut.size() < offLen && !decompresser.finished()) {
                            val n = decompresser.inflate(buffer, 0, minOf(buffer.size, offLen - decOut.size()))
                            // Without this break, a stream that runs out early would loop forever,
                            // because inflate keeps returning 0.
                            if (n == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                                break
                            }
                            decOut.write(buffer, 0, n)
                        }
                        if (decOut.size() != offLen) {
                            throw DataFormatException("Longitud de certificado no valida")
                        }
                        decOut.toByteArray()
                    } finally {
                        // Frees the Inflater's native memory whether or not inflation succeeded.
                        decompresser.end()
                    }
                }
            } catch (e: DataFormatException) {
                throw IOException("Error al descomprimir el certificado: ${e.message ?: e.toString()}")
            } catch (e: Exception) {
                throw IOException("Error al descomprimir el certificado: $e")
            }
        }

        @JvmStatic
        fun detectCardType(smartCardMRTDConnection: SmartCardMRTDConnection): String {
            try {
                return when (App.nfcTypeReading) {
                    NFCTypeEnum.IRESP40 -> {
                        DnieProvider.KEYSTORE_TYPE_AVAILABLE[1]
                    }
                    else -> {
                        val bs = smartCardMRTDConnection.SelectFileByIdAndRead(OS_FILE_ID)
                        if (bs != null && bs.isNotEmpty()) {
                            val hex = Hex.toHexString(bs).uppercase(Locale.ROOT)
                            when {
                                hex.contains("464E4D54") -> DnieProvider.KEYSTORE_TYPE_AVAILABLE[2]
                                hex.contains("33434E50") -> DnieProvider.KEYSTORE_TYPE_AVAILABLE[3]
                                else -> {
                                    Log.i("detectCardType", "--End of SCard type--")
                                    DnieProvider.KEYSTORE_TYPE_AVAILABLE[1]
                                }
                            }
                        } else {
                            DnieProvider.KEYSTORE_TYPE_AVAILABLE[1]
                        }
                    }
                }
            } catch (e: FileNotFoundException) {
                throw IllegalStateException("No se ha encontrado el fichero de identificación 2F03.")
            } catch (e: Exception) {
                // Every other failure becomes an IllegalStateException; its message is picked by
                // finding "tag was lost" in the lowercased text.
                val message = e.message?.lowercase(Locale.ROOT)
                throw IllegalStateException(
                    if (message != null && message.contains("tag was lost")) {
                        "Se ha perdido la conexión con la tcfnmt."
                    } else {
                        "No se ha podido comprobar el tipo de tarjeta: ${e.message ?: e.toString()}"
                    }
                )
            }
        }
    }

    /**
     * Returns true once the command has been sent and false on an IOException; secure-messaging
     * errors are rethrown.
     */
    fun ExternalAuthenticate(data: ByteArray) = try {
        com.beldatec.dni.ExternalAuthenticate(data, -1).send(smartCardMRTDConnection.getIdch())
        true
    } catch (e: SecureMessagingException) {
        throw ApduConnectionException(e.message ?: "Unknown error", e)
    } catch (e: IOException) {
        false
    }

    /**
     * If the checksum is rejected, it closes the connection and calls itself again. Any exception
     * that escapes that second call is wrapped as an error re-establishing the channel, and any
     * other failure becomes a serial-number error.
     */
    fun GetSerialNumber(chipInfo: Int): ByteArray = try {
        val aGetChipInfoApduCommand = ApduDnieBuilder.GetChipInfoApduCommand(chipInfo)
        aGetChipInfoApduCommand.send(smartCardMRTDConnection.getIdch())
        aGetChipInfoApduCommand.response ?: byteArrayOf()
    } catch (_: InvalidCryptographicChecksumException) {
        try {
            smartCardMRTDConnection.close()
            GetSerialNumber(chipInfo)
        } catch (e: Exception) {
            throw ApduConnectionException("Error reestableciendo el canal de comunicacion", e)
        }
    } catch (e: Exception) {
        throw ApduConnectionException("Error al obtener número de serie", e)
    }

    /**
     * Returns the card's answer to the challenge, or an empty array on an IOException.
     */
    fun InternalAuthenticate(randomIfd: ByteArray, chrCCvIfd: ByteArray) = try {
        val ca = com.beldatec.dni.InternalAuthenticate(randomIfd, chrCCvIfd)
        ca.send(smartCardMRTDConnection.getIdch())
        ca.response ?: byteArrayOf()
    } catch (e: SecureMessagingException) {
        throw ApduConnectionException(e.message ?: "Unknown error", e)
    } catch (e: IOException) {
        byteArrayOf()
    }

    /**
     * Builds an MSE SET AT for authentication from the key reference, the domain-parameter bytes
     * and the raw private-key reference.
     */
    fun MSESetATAuthKey(chrCCvIfd: ByteArray, refIccPrivateKey: ByteArray, data: ByteArray) {
        try {
            MSESetAT(MSESetAT.Authentication.AuthKey).apply {
                setKeyReference(chrCCvIfd)
                setDomainParametersBytes(refIccPrivateKey)
                setPrivateKeyRefRaw(data)
            }.send(smartCardMRTDConnection.getIdch())
        } catch (e: SecureMessagingException) {
            throw ApduConnectionException(e.message ?: "Unknown error")
        } catch (_: IOException) { }
    }

    /**
     * Comparing with the stored type makes a repeated call a no-op. The master file is selected
     * first, and then the secure messaging is created. It is installed on the connection only for
     * PIN and USER, yet the type is recorded for every kind. An IOException leaves the type as it
     * was.
     */
    fun OpenSecureChannel(secureChannelType: Cwa14890Card.SecureChannelType, autoCanAuth: Boolean) {
        if (this.secureChannelType === secureChannelType) {
            Log.i("openSecureChannel", "--Channel ${secureChannelType} already established--")
            return
        }

        val millis = System.currentTimeMillis()
        Log.i("openSecureChannel", "--Start of ${secureChannelType} channel--")
        try {
            SelectMasterFile()
            val messaging = Cwa14890OneV1Connection.createSecureMessaging(this, jseCryptoHelper, secureChannelType, null)
            if (secureChannelType === Cwa14890Card.SecureChannelType.PIN || secureChannelType === Cwa14890Card.SecureChannelType.USER) {
                secureMessaging = messaging
                smartCardMRTDConnection.getIdch().setSecureMessaging(messaging)
            }
            this.secureChannelType = secureChannelType
            val millis2 = System.currentTimeMillis() - millis
            Log.i("openSecureChannel", "--End of ${secureChannelType} channel $millis2 ms lapse--")
        } catch (_: IOException) { }
    }

    /**
     * Sends a PSO VERIFY CERTIFICATE with the given bytes; the IOException is swallowed, so a
     * failed send goes unreported here.
     */
    fun PSO(data: ByteArray, flag: Boolean) {
        try {
            com.beldatec.dni.PSO(PSO.PSOType.Verify_Certificate, flag).apply {
                setData(data)
            }.send(smartCardMRTDConnection.getIdch())
        } catch (e: SecureMessagingException) {
            throw ApduConnectionException(e.message ?: "Unknown error")
        } catch (_: IOException) { }
    }

    fun SelectMasterFile() {
        SelectFileWithName(MASTER_FILE_NAME, smartCardMRTDConnection)
    }

    final override fun verifyCertificate(certificate: ByteArray) {
        PSO(certificate, false)
    }

    final override fun getApduConnection() = smartCardMRTDConnection

    /**
     * Each read of this property sends a fresh GET CHALLENGE; an IOException gives an empty array.
     */
    final override val challenge: ByteArray
        get() = try {
            val getChallenge = GetChallenge()
            getChallenge.send(smartCardMRTDConnection.getIdch())
            getChallenge.response ?: byteArrayOf()
        } catch (e: SecureMessagingException) {
            throw ApduConnectionException(e.message ?: "Unknown error")
        } catch (_: IOException) {
            byteArrayOf()
        }

    /**
     * Sets the DST_V template with the given key reference or name.
     */
    final override fun msrSetDst(array: ByteArray) {
        try {
            MSESetDST(MSESetDST.MSE_DST.DST_V).apply { setKeyRefOrName(array) }
                .send(smartCardMRTDConnection.getIdch())
        } catch (e: SecureMessagingException) {
            throw ApduConnectionException(e.message ?: "Unknown error")
        } catch (_: IOException) { }
    }

    /**
     * Selects each file along the location chain, keeping the length and the hex ID of the last
     * one. It reads an 8-byte header, then reads the rest in chunks of 239 bytes or fewer, and
     * caches the result under the last ID.
     */
    @Throws(IOException::class)
    final override fun selectCertByLocationAndRead(location: Location): ByteArray {
        SelectMasterFile()

        var currentLocation: Location? = location
        var hexQuery = ""
        var fl = 0

        while (currentLocation != null) {
            hexQuery = "%02X%02X".format(
                currentLocation.file[0].toInt() and 0xFF,
                currentLocation.file[1].toInt() and 0xFF
            )
            fl = SelectFileWithId(currentLocation.file, smartCardMRTDConnection)
            currentLocation = currentLocation.child
        }

        val stream = ByteArrayOutputStream()
        var offset = 8
        val header = smartCardMRTDConnection.ReadBinary(0, 0, 8)
        if (header == null || header.size < 8) {
            throw IOException("Certificate $location is null or invalid")
        }
        // Bytes 4..7 of the header hold the little-endian length of the data that follows it
        val total = ((header[4].toInt() and 0xFF) or
                ((header[5].toInt() and 0xFF) shl 8) or
                ((header[6].toInt() and 0xFF) shl 16) or
                ((header[7].toInt() and 0xFF) shl 24)) + 8
        // Caps the read at the length the header declares. Example: a declared length of 500 gives
        // a total of 508; with fl 1024, fl becomes 508, and chunks of 239, 239 and 22 bytes move
        // the offset 8→247→486→508.
        if (total <= fl) {
            fl = total
        }
        stream.write(header)
        while (offset < fl) {
            var chunkLength = fl - offset
            if (chunkLength > 239) {
                chunkLength = 239
            }
            // The offset is split into P1 (high byte) and P2 (low byte).
            val chunk = smartCardMRTDConnection.ReadBinary(
                (offset ushr 8 and 0xFF).toByte(),
                (offset and 0xFF).toByte(),
                chunkLength.toByte()
            )
            // A missing or empty chunk stops reading and returns whatever has been read so far.
            if (chunk == null || chunk.isEmpty()) {
                break
            }
            stream.write(chunk)
            offset += chunk.size
        }
        val bytes = stream.toByteArray()
        smartCardMRTDConnection.dniEF_put(hexQuery, bytes)
        return bytes
    }

    /**
     * Turns a null read into an empty array.
     */
    final override fun selectFileByIdAndRead(id: ByteArray): ByteArray {
        return smartCardMRTDConnection.SelectFileByIdAndRead(id) ?: byteArrayOf()
    }

    @Throws(ApduConnectionException::class)
    final override fun selectFileByLocationAndRead(location: Location): ByteArray {
        SelectMasterFile()

        var currentLocation: Location? = location
        var hexQuery = ""
        var fl = 0

        while (currentLocation != null) {
            hexQuery = "%02X%02X".format(
                currentLocation.file[0].toInt() and 0xFF,
                currentLocation.file[1].toInt() and 0xFF
            )
            fl = SelectFileWithId(currentLocation.file, smartCardMRTDConnection)
            currentLocation = currentLocation.child
        }

        val bytes = smartCardMRTDConnection.ReadBinaryComplete(fl, hexQuery) ?: byteArrayOf()
        smartCardMRTDConnection.dniEF_put(hexQuery, bytes)
        return bytes
    }

    /**
     * Sets a DST_C template and sends PSO COMPUTE DIGITAL SIGNATURE over the data.
     */
    final override fun sign(data: ByteArray, dnieMrtdPrivateKeyReference: DnieMrtdPrivateKeyReference, userConsent: Boolean, signWithAuthenticationKey: Boolean): ByteArray =
        useKey(dnieMrtdPrivateKeyReference, MSESetDST.MSE_DST.DST_C, com.beldatec.dni.PSO(PSO.PSOType.Compute_Digital_Signature, false).apply {
            setData(data)
        }, "Error en la operación de firma")

    /**
     * PSO DECIPHER with the key: padding indicator 00, then the cryptogram; the card returns the plaintext.
     */
    fun decipher(data: ByteArray, dnieMrtdPrivateKeyReference: DnieMrtdPrivateKeyReference): ByteArray =
        useKey(dnieMrtdPrivateKeyReference, MSESetDST.MSE_DST.CT, com.beldatec.dni.PSO(PSO.PSOType.Decipher, false).apply {
            setData(byteArrayOf(0) + data)
        }, "Error en la operación de descifrado")

    /**
     * Opens the right channel, sets the key with MSE SET DST, then sends the prepared PSO and
     * returns its response. From EAC_ST it first opens PACE and selects the eSIGN application;
     * once the type is PACE the PACE branch below does nothing, and from PIN it switches to USER.
     * A locked authentication mode or a cancelled operation gives an empty array; any other
     * failure is wrapped with the given message.
     */
    private fun useKey(dnieMrtdPrivateKeyReference: DnieMrtdPrivateKeyReference, mse: MSESetDST.MSE_DST, pso: com.beldatec.dni.PSO, error: String): ByteArray {
        return try {
            // Open Secure Channel -- eSIGN protocol --
            if (secureChannelType == Cwa14890Card.SecureChannelType.EAC_ST) {
                OpenSecureChannel(Cwa14890Card.SecureChannelType.PACE, true)
                SelectFileWithName(AID_ESIGN, smartCardMRTDConnection)
            }
            when (secureChannelType) {
                Cwa14890Card.SecureChannelType.PACE -> {
                    OpenSecureChannel(Cwa14890Card.SecureChannelType.PACE, true)
                }
                Cwa14890Card.SecureChannelType.PIN -> {
                    OpenSecureChannel(Cwa14890Card.SecureChannelType.USER, false)
                }
                else -> { }
            }

            MSESetDST(mse).apply {
                setPath(dnieMrtdPrivateKeyReference.location.lastFilePath)
                // the padding that the signature engine chose (PKCS#1 v1.5, PSS or ECDSA)
                dnieMrtdPrivateKeyReference.encoded?.let { setKeyReference(it) }
            }.send(smartCardMRTDConnection.getIdch())

            pso.send(smartCardMRTDConnection.getIdch())

            pso.response ?: byteArrayOf()
        } catch (_: AuthenticationModeLockedException) {
            byteArrayOf()
        } catch (_: CancelledOperationException) {
            byteArrayOf()
        } catch (e: Exception) {
            throw DnieMrtdCardException(error, e)
        }
    }

    /**
     * Sends an age VERIFY; a reply of exactly one byte equal to 1 means true, and any other length
     * throws.
     */
    final override fun verifyAge(): Boolean {
        val verify = Verify(Verify.VERIFICATION.AGE, false)

        try {
            verify.send(smartCardMRTDConnection.getIdch())
            val response: ByteArray? = verify.response

            if (response == null || response.size != 1) {
                throw ApduConnectionException("Error, respuesta no esperada")
            }
            return response[0] == 1.toByte()
        } catch (e: IOException) {
            throw ApduConnectionException(e.message ?: e.toString())
        } catch (e: SecureMessagingException) {
            throw ApduConnectionException(e.message ?: "Unknown error")
        }
    }

    /**
     * Reads and parses the ICC component certificate, then checks its signature against the
     * intermediate CA public key; any failure becomes a SecureChannelException.
     */
    @Throws(SecureChannelException::class)
    final override fun verifyIcc() {
        try {
            val intermediatePublicKey = intermediateCaCerICC.publicKey
            val bs = selectFileByIdAndRead(CERT_ICC_FILE_ID)
            val cert = jseCryptoHelper.generateCertificate(bs)
            cert.verify(intermediatePublicKey)
        } catch (e: Exception) {
            throw SecureChannelException("Error al verificar certificado ICC de componentes", e)
        }
    }

    /**
     * Reads the ICC certificate on each access and turns an APDU connection error into an
     * IOException.
     */
    @get:Throws(IOException::class)
    final override val iccCertEncoded: ByteArray
        get() = try {
            selectFileByIdAndRead(CERT_ICC_FILE_ID)
        } catch (e: ApduConnectionException) {
            throw IOException("Error en el envio de APDU para la seleccion del certificado de componente de la tarjeta: $e")
        }
}

/**
 * Lets Kotlin callers use the connection as a property instead of calling getApduConnection().
 */
val DnieCard.apduConnection: SmartCardMRTDConnection
    get() = this.getApduConnection()
