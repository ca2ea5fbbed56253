/*
 * Holds what is read from an identity document over NFC, both as raw bytes keyed by file tag and
 * as parsed data-group objects. setDG stores each file's bytes in DNI_EFs and parses the known
 * tags into typed fields. getEF and the certificate helpers read the raw map back with tags built
 * by hexAndBytes. The display getters mostly prefer DG13, then DG1 or DG11, and fall back to empty
 * strings, null or a 10_000-day sentinel when data is missing.
 */
package com.beldatec.dniwallet

import android.graphics.Bitmap
import android.util.Base64

import androidx.annotation.Keep

import com.beldatec.dni.Cdf
import com.beldatec.dni.DG1
import com.beldatec.dni.DG11
import com.beldatec.dni.DG12
import com.beldatec.dni.DG13
import com.beldatec.dni.DGCert
import com.beldatec.dni.DGFF
import com.beldatec.dni.DGSecEvent
import com.beldatec.dni.NFCTypeEnum
import com.beldatec.dni.PrKdf
import com.beldatec.dni.Tools
import com.beldatec.dni.hex
import com.beldatec.dniwallet.cardScan.passportDNI

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Gives a value as four upper-case hex digits and its two big-endian bytes; 0x7001 yields "7001"
 * and [0x70, 0x01].
 */
fun hexAndBytes(hexSW: Int) :Pair<String,ByteArray> =
    String.format("%04X", hexSW) to  byteArrayOf((hexSW shr 8).toByte(), (hexSW and 0xFF).toByte())

/**
 * Hashes the string's UTF-8 bytes with SHA-256 and returns URL-safe Base64 without padding or line
 * breaks, which is 43 characters; any exception yields null.
 */
fun sha256base64(s: String): String? {
    try {
        val bytes = s.toByteArray()
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    } catch (e: Exception) {
        return null
    }
}

abstract class NFCBase {
    var efFFF5: DGSecEvent? = null
    var efFFF6: DGSecEvent? = null
    var dg1: DG1? = null
    var dg11: DG11? = null
    var dg12: DG12? = null
    var dg13: DG13? = null
    var ef7001: DGCert? = null
    var ef7002: DGCert? = null
    var ef7003: DGCert? = null
    var PRKDF: PrKdf? = null
    var CDF: Cdf? = null
    /**
     * Starts as an empty DGFF, so the getters can call it before file FFFF is read.
     */
    var dgFF: DGFF = DGFF(ByteArray(0))
    var can: String? = null
    var pin: String? = null
    var ocrLang: String? = null
    /**
     * Raw file contents are keyed by tags such as "DG1" or "7001"; setDG writes them before it
     * parses.
     */
    var DNI_EFs: MutableMap<String, ByteArray> = mutableMapOf()
    var face: Bitmap? = null
    var fimg: Bitmap? = null
    var imageDNI: Bitmap? = null
    var notBefore: Date? = null
    var notAfter: Date? = null
    var fb64: String? = null
    var sb64: String? = null

    open fun decode() {
        Tools.webpdecode(this, 769)
    }

    private fun afterRead() {
        ocrLang = dgFF.getOcrLang(NFCType)
        val cdf = CDF ?: return
        for (index in 0 until cdf.certificateCount) {
            val path = cdf.getCertificatePath(index)
            val alias = cdf.getCertificateAlias(index)
            val id = cdf.getCertificateIdentifierString(index)
            val ex = hex.hexToString(id)
        }
        val prkdf = PRKDF ?: return
        for (index in 0 until prkdf.keyCount) {
            val keyName = prkdf.getKeyName(index)
            val keyPath = prkdf.getKeyPath(index)
            val keyID = prkdf.getKeyIdentifier(index)
            val ex = hex.hexToString(keyID)
        }
    }

    fun getCertEF(x: Int): ByteArray? {
        // only the certificate EFs 7001..7003 are served here
        if (x != 0x7001 && x != 0x7002 && x != 0x7003) {
            return null
        }
        return getEF(x)
    }

    fun getEF(x: Int): ByteArray? {
        // The key into DNI_EFs comes from hexAndBytes(x).first, so it must match the tag strings used by
        // setDG.
        return DNI_EFs[hexAndBytes(x).first]
    }

    /**
     * Checks 7001, 7002 and 7003 in that order and returns the first whose subject DN contains the
     * type's textInCN; a null certificate or subject compares as "[NOT_CN]".
     */
    fun findCertEF(searchType: DNICertType):Int?{
        val searchby = searchType.textInCN
        for (x in intArrayOf(0x7001,0x7002,0x7003))
        {
            val ed =  getCertEF(x)
            if (ed!=null){
                val cert: DGCert = DGCert(ed)
                var validatedCname = cert.cert?.subjectX500Principal?.name ?: "[NOT_CN]"
                if (validatedCname.contains(searchby)){
                    return x
                }
            }
        }
        return null
    }

    private fun getCert(x: Int):DGCert?{
        val ed = getCertEF(x)
        if (ed==null){
            return null
        }
        return  DGCert(ed)
    }

    /**
     * Each date is filled only while it is still null, so the first of 7001 or 7002 passed to
     * setDG decides it.
     */
    private fun setCertDates(dgc: DGCert){
        val ecert = dgc.cert
        if (ecert!= null) {
            if (notBefore == null) {
                notBefore = ecert.notBefore
            }
            if (notAfter == null) {
                notAfter = ecert.notAfter
            }
        }
    }

    private fun setDG(tag: String, data: ByteArray) {
        try {
            // Raw bytes are stored before parsing, so a tag whose parser throws stays in DNI_EFs
            // while its typed field keeps its old value; the exception is swallowed.
            DNI_EFs[tag] = data
            // Unlisted tags are kept raw only. For 2F08 the CAN is the six characters after the
            // first two bytes, so data shorter than eight bytes throws and leaves can unchanged.
            when (tag) {
                // DG7 is only kept in DNI_EFs
                "DG7" -> {}
                "DG1" -> dg1 = DG1(data)
                "2F08" -> can = String(data, 2, 6)
                "6004" -> CDF = Cdf().also { it.setDerValue(data) }
                "6001" -> PRKDF = PrKdf(false).also { it.setDerValue(data) }
                "7001" -> ef7001 = DGCert(data).also {setCertDates(it)}
                "7002" -> ef7002 = DGCert(data).also {setCertDates(it)}
                "7003" -> ef7003 = DGCert(data)
                "FFFD" -> pin = String(data)
                "FFF5" -> efFFF5 = DGSecEvent(data)
                "FFF6" -> efFFF6 = DGSecEvent(data)
                "FFFF" -> dgFF = DGFF(data)
                "DG11" -> dg11 = DG11(data)
                "DG12" -> dg12 = DG12(data)
                "DG13" -> dg13 = DG13(data)
            }
        } catch (_: Exception) {
        }
    }

    open fun formatDate(date: String, sep: String): String {
        // The "99990101" sentinel returns spaces whatever sep is.
        if (date.equals("99990101")) {
            return "01 01 9999"
        }
        // Expects yyyyMMdd: "19850317" with sep "." gives "17.03.1985"; shorter or non-numeric
        // input throws.
        val year = date.substring(0, 4).toInt()
        val month = date.substring(4, 6).toInt()
        val day = date.substring(6, 8).toInt()
        return String.format(
            Locale.ENGLISH, "%02d%s%02d%s%04d", day, sep, month, sep, year
        )
    }

    /**
     * Null when either date is missing.
     */
    fun dniAgeInYears(now: Date?): Int? {
        val bday = birthdayDate ?: return null
        now ?: return null
        return Tools.getDiffYears(bday, now)
    }

    fun dniAgeInYears(): Int? {
        return dniAgeInYears(Calendar.getInstance().time)
    }

    fun dni_ExpirationDate(): Date? {
        val expiry = dni_ExpiryDate(" ")
        val fmt = SimpleDateFormat("dd MM yyyy", Locale.US)
        // The input is a spaced date or an empty string; anything that does not parse as dd MM
        // yyyy yields null.
        return try {
            fmt.parse(expiry)
        } catch (e: ParseException) {
            null
        }
    }

    fun dni_DaysToExpiration(): Int {
        val expDate = dni_ExpirationDate() ?: return 10_000
        val now = App.nowTrueTime
        // Whole days by truncating division: 36 hours left gives 1, an expired date gives zero or
        // less, and 10_000 means no known date.
        return ((expDate.time - now.time) / (24 * 60 * 60 * 1000)).toInt()
    }

    fun dni_DaysToExpirationCerts(): Int {
        // The same count, measured against the notAfter of certificate 7001.
        val certRefDate = ef7001?.cert?.notAfter ?: return 10_000
        val now = App.nowTrueTime
        return ((certRefDate.time - now.time) / (24 * 60 * 60 * 1000)).toInt()
    }

    fun dniBirthDate(sep: String): String {
        // The DG1 birthday and the DG13 birth date are returned as stored, ignoring sep; only
        // DG11's yyyyMMdd date goes through formatDate, and with none of these the result is
        // empty.
        var birthday = dg1?.birthdayDateProperty
        if (birthday == null) {
            val birthDate = dg13?.birthDate
            if (birthDate != null) {
                return birthDate
            } else {
                val birthdate1 = dg11?.getBirthDate()
                if (birthdate1 == null) return ""
                birthday = formatDate(birthdate1, sep)
            }

        }
        return birthday ?: ""
    }

    val birthdayDate: Date?
        get() {
            // The separator is empty, so a DG11 date 19850317 reaches Tools.ddmmyyyyToDate as
            // "17031985".
            return Tools.ddmmyyyyToDate(dniBirthDate(""))
        }

    fun dni_ExpiryDate(space: String = " "): String {
        val expiry = dg13?.getExpirationDate()
        if (expiry != null) {
            return expiry.replace(" ", space)
        }
        // DG13's date only has its spaces swapped. DG1 holds yymmdd, so "301231" becomes "31 12
        // 2030", always in the 2000s; fewer than six characters gives "".
        var expiryRaw = dg1?.dateOfExpiryProperty ?: ""
        if (expiryRaw.length < 6) {
            return ""
        }
        return "" + expiryRaw[4] + expiryRaw[5] + space + expiryRaw[2] + expiryRaw[3] + space + "20" + expiryRaw[0] + expiryRaw[1]
    }

    val documentNumber: String?
        get() = dg1?.documentNumber

    val personalNumber: String
        get() {
            val personalNumber = dg1?.personalNumber ?: ""
            // Filler '<' characters are stripped; if nothing remains, the document number stands
            // in.
            var pn = personalNumber.replace("<", "")
            return if (pn == "") {
                documentNumber ?: ""
            } else pn
        }

    val NFCType: NFCTypeEnum
        get() {
            val nt =
                dg1?.nfcType ?: return NFCTypeEnum.UNKNOWN
            return nt

        }

    @Keep
    fun getNFCTypeCard(): Int{
        return NFCType.card
    }

    val nfcType: NFCTypeEnum
        get() = NFCType

    val documentPrefix: String
        get() = dg1?.docPrefix ?: ""

    val dniNumber: String?
        get() {
            val nfcType = NFCType
            // Passport types route the personal number through passportDNI, the US passport uses
            // the document number, and every other type uses the personal number.
            return when (nfcType) {
                NFCTypeEnum.PASSPORT2,
                NFCTypeEnum.PASSPORT3 -> passportDNI(personalNumber)

                NFCTypeEnum.PASSPORT_USA -> documentNumber
                else -> personalNumber
            }
        }

    val dniSexSuffix: String
        get() {
            // Any value other than "M", including null, gives "a".
            return if (dniGender == "M") "o"
            else "a"
        }

    val dniGender: String?
        get() = dg13?.sex ?: dg1?.sex

    val dniNationality: String?
        get() = dg13?.nationality ?: dg1?.nationality

    fun getPassIdWFN(): String? {
        return NFCType.toString() + this.documentNumber
    }

    fun getPassIdNow(): String? {
        // The hash depends on getEpoch(), so it changes whenever that value does.
        return sha256base64(this.documentNumber + getEpoch())
    }

    val dniFullName: String?
        get() {
            // Without field 6 in DGFF the name comes from DG13 whenever that group exists, even if
            // its fullName is null, and otherwise from DG1's name and surname.
            if (dgFF.hasField(6)==false){
                var result = dg13?.fullName
                if (dg13!=null){
                    return result
                }
                val dg1 = dg1 ?: return ""
                result = arrayOf(dg1.name, dg1.surname).joinToString(" ")
                result = result.trim()
                return  result
            }
            var first_name = dgFF.ocrName1("")
            var second_name = dgFF.ocrName2("")
            var f3name =dgFF.ocrName3()
            var result = "${first_name} ${second_name} $f3name".trim()
            // a capitalised word starting after a space is moved to the front in upper case
            for (i in 2 until result.length) {
                // "JUAN PEDRO Garcia Lopez" matches at the 'a' of Garcia and returns "GARCIA LOPEZ
                // JUAN PEDRO"; everything from that word to the end moves.
                if (Character.isLowerCase(result[i]) && Character.isUpperCase(result[i - 1]) && result[i - 2] == ' ') {
                    val buff = result.substring(i - 1, result.length).uppercase(Locale.ROOT)
                    return arrayOf(buff, result.substring(0, i - 2)).joinToString(" ")
                }
            }
            return result
        }

    val dniApellido1: String? get() = (dg13?.apellido1)
    val dniApellido2: String? get() = (dg13?.apellido2)
    val dniApellidos: String? get() = (dg13?.apellidos)
    val dniNombre: String? get() = (dg13?.nombre)
    val dniMother: String? get() = (dg13?.motherName)
    val dniFather: String? get() = (dg13?.fatherName)
    val age: Int? get() = dniAgeInYears()

    /**
     * Certificates are located by subject text, not by fixed file ids.
     */
    val dni_CertAuthentication: DGCert?
        get() = findCertEF(DNICertType.AUTHENTICATION)?.let { getCert(it) }

    val dni_CertSignature: DGCert?
        get() = findCertEF(DNICertType.SIGNATURE)?.let { getCert(it) }

    val dni_CertEmisor: DGCert?
        get() = findCertEF(DNICertType.ISSUER)?.let { getCert(it) }

    /**
     * Read straight from file 601F, outside the 7001 to 7003 filter of getCertEF.
     */
    val dni_CertComponent: DGCert?
        get() = getEF(0x601F)?.let { DGCert(it) }

    val CAN: String?
        get() = can

    val PIN: String?
        get() = pin

    val dateOfIssueCIE: String
        get() {
            dg12 ?: return ""
            // The issue date is parsed as yyyyMMdd, so "20200115" gives "15.01.2020".
            return formatDate(dg12!!.dateOfIssue, ".")
        }

    val placeAndBirthCIE: String
        get(){
            val birthPlace = dg11?.getBirthPlace() ?: return ""
            // "ROMA<RM" gives "ROMA (RM) " followed by the birth date; without '<' the whole place
            // is used.
            val bplace = birthPlace.split("<")
            var bp = if (bplace.size>1){
                bplace[0]+" ("+bplace[1]+") "
            }else{
                bplace[0]+" "
            }
            return bp + dniBirthDate(".")
        }

    fun frontWebp(format:Bitmap.CompressFormat = App.formatWEBP,quality: Int = 80,resize:Float = 1f,watermark:String): ByteArray? {
        val bfimg0 = fimg
        // Null when no front image is set; the watermark is applied through addWavyTextMask before
        // any scaling.
        if (bfimg0 ==null){return null}
        val bfimg1 = addWavyTextMask(bfimg0,watermark)
        var bfimgr:Bitmap? = null
        // Only a factor other than 1 scales, so 0.5 on a 1000 by 630 image gives 500 by 315.
        if (resize!=1f){
            bfimgr = Bitmap.createScaledBitmap(bfimg1, (bfimg1.width*resize).toInt(), (bfimg1.height*resize).toInt(), true)
        }
        val buffImg = bfimgr ?: bfimg1
        val webpByte = ByteArrayOutputStream().use {
            buffImg.compress(format,quality,it)
            it.toByteArray()
        }
        // The scaled and masked bitmaps are recycled once compressed.
        if (bfimgr!=null) {bfimgr.recycle()}
        bfimg1.recycle()
        return  webpByte
    }
}
