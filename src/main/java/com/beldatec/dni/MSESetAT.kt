/*
 * Builds the data field of an MSE:Set AT command and turns its status words into IOExceptions. The
 * constructor fixes the authentication kind, which picks P1 and steers checkErrors,
 * setAuthQualifierTag and setKeyReference. Each setter DER-encodes one data object into its own
 * field, replacing any earlier value. getData joins the set objects in a fixed order, so every
 * setter must run before getData.
 */
package com.beldatec.dni

import java.io.ByteArrayOutputStream
import java.io.IOException

import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1Object
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERTaggedObject

class MSESetAT : ApduBuilder {
    /**
     * Only IS, AT and ST are accepted by setChatFromMseAt; NONE throws there.
     */
    enum class MSE_AT {IS, AT, ST, NONE}
    /**
     * Each field holds one complete TLV or null, and getData leaves out the nulls.
     */
    private var do80AlgorithmOID: ByteArray? = null
    private var do81AuthQualifier: ByteArray? = null
    private var do83KeyRefOrName: ByteArray? = null
    private var do84PrivateKeyRefRaw: ByteArray? = null
    private var do7F4C_CHAT: ByteArray? = null
    private var do84DomainParamsOrPrivKeyRef: ByteArray? = null
    private var do91EphemeralPublicKey: ByteArray? = null

    enum class EllipticCurve {
        NIST_P256,
        brainpoolp256r1,
        brainpoolp320r1,
        NIST_P384,
        brainpoolp384r1,
        brainpoolp512r1,
        NIST_P521
    }

    /**
     * Fixed in the constructor, so one instance serves one authentication kind.
     */
    private val auth: Authentication


    enum class Authentication{PACE, ChipAuthentication, TerminalAuthentication, RestoringSessionContext , AuthKey}
    /**
     * Per ISO 7816-4, a P1 low nibble of 1 means SET, 0x40 marks computation or internal
     * authentication and 0x80 marks verification or external authentication; PACE and AuthKey set
     * both bits.
     */
    constructor(auth: Authentication) : super(0x22, 0, 0xA4, "MSESetAT")  {
        this.auth = auth
        when (auth) {

            Authentication.PACE -> super.setP1(0xC1)

            Authentication.ChipAuthentication -> super.setP1(0x41)

            Authentication.TerminalAuthentication -> super.setP1(0x81)

            Authentication.RestoringSessionContext -> super.setP1(0x01)
            Authentication.AuthKey -> super.setP1(0xC1)
        }

    }

    override fun checkErrors() {
        val sw1sw2 = sw
        // Only 6A80 and 6A88 get a message; any other 6Axx word falls through without one.
        if ((sw1sw2 and 0xFF00) == 0x6A00) {
            when (sw2){
                0x80 -> errorMsg = "Incorrect parameters in the command data field.\n"+
                                    "–Algorithm not supported or initialization failed.\n" +
                                    "–Terminal Type indicated by Certificate Holder Authorization Template is not authorized to use referenced password. (PACE)"

                0x88 -> errorMsg = "Referenced data not found. The referenced data (SW.e. password, private key, public key, domain parameter) is not available."
            }
        }
        else if((sw1sw2 and 0xFFF0) == 0x63C0 && auth == Authentication.PACE){
            errorMsg = "Warning. The password has been selected: "
            when (sw2){
                0xC0 ->{
                    errorMsg += "\nThe password is blocked. The password MUST be unblocked"
                }
                0xC1 ->{
                    errorMsg += "\nThe password is suspended. The password MUST be resumed"
                }
            }
        }
        else if(sw1sw2 == 0x6283 && auth == Authentication.PACE){
            errorMsg = "Warning. The password is deactivated."
        }

        // Warnings throw too; a status word that matches no branch, such as 9000, sets nothing
        // here.
        if(errorMsg != null)
            throw IOException(errorMsg)
    }

    /**
     * The order is 80, 83, raw 84, 91, 7F4C, domain 84, 81, whatever order the setters ran in;
     * with nothing set the result is empty.
     */
    override fun getData(): ByteArray {
        val b = ByteArrayOutputStream()
        if ( do80AlgorithmOID != null) b.write(do80AlgorithmOID)
        if ( do83KeyRefOrName != null) b.write(do83KeyRefOrName)
        if ( do84PrivateKeyRefRaw != null) b.write(do84PrivateKeyRefRaw)
        if ( do91EphemeralPublicKey != null) b.write(do91EphemeralPublicKey)
        if ( do7F4C_CHAT != null) b.write(do7F4C_CHAT)
        if ( do84DomainParamsOrPrivKeyRef != null) b.write(do84DomainParamsOrPrivKeyRef)
        if ( do81AuthQualifier != null) b.write(do81AuthQualifier)
        val ret = b.toByteArray()
        hex.LogHex("ret=", ret)
        return ret
    }

    fun setAuthQualifierTag(authQualifierTagAsInt: Int) {
        //81
        var authQualifier: ASN1Object = DERTaggedObject( false,1, ASN1Integer( authQualifierTagAsInt.toLong()))
        when (auth){
            Authentication.ChipAuthentication ->                 authQualifier = DERTaggedObject( true,0, authQualifier)
            Authentication.RestoringSessionContext ->  authQualifier = DERTaggedObject( true,1, authQualifier)
            else -> {}
        }
        val encoded = authQualifier.getEncoded("DER")
        // The field and encoded share one array, so the edit below reaches getData; for example
        // PACE with value 5 stores C1 01 05, and Chip Authentication stores E0 03 81 01 05.
        do81AuthQualifier = encoded
        // sets bit 0x40 in the outer tag byte
        encoded[0] = (encoded[0].toInt() or 0x40).toByte()
    }

    /**
     * Each role has fixed discretionary-data bytes; the template's DER encoding replaces any
     * earlier one.
     */
    fun setChatFromMseAt( mse: MSE_AT) {
        var discretionaryData: DiscretionaryData
        var role: ASN1ObjectIdentifier
        when(mse){
            MSE_AT.IS -> {
                role = BSIObjectIdentifiers.id_IS
                discretionaryData = DiscretionaryData( byteArrayOf(0x00,0x02,0xff.toByte(),0xff.toByte(),0xff.toByte()))
            }

            MSE_AT.AT -> {
                role = BSIObjectIdentifiers.id_AT
                discretionaryData = DiscretionaryData( byteArrayOf(0x23))
            }

            MSE_AT.ST -> {
                role = BSIObjectIdentifiers.id_ST
                discretionaryData = DiscretionaryData( byteArrayOf(0x02))
            }

            else -> {
                throw IllegalStateException("MSE_AT no soportado: $mse")
            }

        }

        val chat = CertificateHolderAuthorizationTemplate(role, discretionaryData)
        do7F4C_CHAT = chat.toASN1Primitive().getEncoded("DER")
    }

    /**
     * For example NIST_P256 gives 84 01 0C; the three domain setters share one field, so the last
     * call wins.
     */
    fun setDomainParameterRef(ellipticCurve: EllipticCurve) {
        val id: Int = when (ellipticCurve) {
            EllipticCurve.NIST_P256 -> 0xC
            EllipticCurve.brainpoolp256r1 -> 0xD
            EllipticCurve.brainpoolp320r1 -> 0xE
            EllipticCurve.NIST_P384 -> 0xF
            EllipticCurve.brainpoolp384r1 -> 0x10
            EllipticCurve.brainpoolp512r1 -> 0x11
            EllipticCurve.NIST_P521 -> 0x12
        }

        do84DomainParamsOrPrivKeyRef = DERTaggedObject(false, 4, ASN1Integer(id.toLong())).getEncoded("DER")
    }

    /**
     * Any id is encoded as given, without checking it against the curve list.
     */
    fun setDomainParameterRefId(dstId : Int) {
        do84DomainParamsOrPrivKeyRef = DERTaggedObject(false, 4, ASN1Integer(dstId.toLong())).getEncoded("DER")
    }

    fun setDomainParametersBytes(values: ByteArray) {
        do84DomainParamsOrPrivKeyRef = DERTaggedObject(false, 4, DEROctetString(values)).getEncoded("DER")
    }

    /**
     * Tag 0x91; for example a 65-byte key encodes as 91 41 followed by the key.
     */
    fun setEphemeralPublicKey(pcd: ByteArray) {
        do91EphemeralPublicKey = DERTaggedObject(false, 17, DEROctetString(pcd)).getEncoded("DER")
    }

    /**
     * PACE takes a PACEKeyReference, encoded as an INTEGER; Terminal Authentication and AuthKey
     * take a ByteArray, encoded as an octet string. Both go under tag 0x83, and any other pairing
     * throws IllegalArgumentException.
     */
    fun setKeyReference(reference : Any) {
        val keyRefOrName: ASN1Object
        if(auth == Authentication.PACE && reference is PACEKeyReference) {
            keyRefOrName = DERTaggedObject(false, 3, ASN1Integer(reference.value.toLong()))

        } else if(auth == Authentication.TerminalAuthentication && reference is ByteArray) {
            keyRefOrName = DERTaggedObject(false, 3, DEROctetString(reference))
        } else if(auth == Authentication.AuthKey && reference is ByteArray) {
            keyRefOrName =  DERTaggedObject(false, 3, DEROctetString(reference))
        }else {
            throw IllegalArgumentException("For PACE: PACE_PASSWORD enum, for Terminal Authentication: ISO 8859-1 encoded name (String) ")
        }
        do83KeyRefOrName = keyRefOrName.getEncoded("DER")
    }

    /**
     * Kept unwrapped, so the caller passes a complete encoded object; getData writes it third.
     */
    fun setPrivateKeyRefRaw(privKeyRef: ByteArray) {
        do84PrivateKeyRefRaw = privKeyRef
    }

    /**
     * Implicit [0] swaps the OID's 06 tag for 0x80 and keeps its content bytes.
     */
    fun setProtocol(oid: ASN1ObjectIdentifier) {
        do80AlgorithmOID = DERTaggedObject(false, 0, oid).getEncoded("DER")
    }
}
