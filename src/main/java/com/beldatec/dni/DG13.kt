/*
 * Decodes one ASN.1 application-specific object into personal-data strings and derives ages,
 * validity years and an issue date from them. The constructor copies each element of the enclosed
 * sequence, chosen by index, into a private field; any exception is printed and stops the copying.
 * Every other member only reads those fields: the address array is built lazily, and ages and
 * dates go through Tools using the birth and expiration strings.
 */
package com.beldatec.dni

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.bouncycastle.asn1.ASN1ApplicationSpecific
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.util.ASN1Dump

class DG13(rawBytes: ByteArray) {
    private var _apellido1: String = ""
    val apellido1: String get() = _apellido1

    private var _apellido2: String = ""
    val apellido2: String get() = _apellido2

    private var _nombre: String = ""
    val nombre: String get() = _nombre

    private var _personalNumber: String = ""
    val personalNumber: String get() = _personalNumber

    private var _birthDate: String = ""
    val birthDate: String get() = _birthDate

    private var _birthPopulation: String = ""
    val birthPopulation: String get() = _birthPopulation

    private var _birthProvince: String = ""
    val birthProvince: String get() = _birthProvince

    private var _address0: String = ""
    val address0: String get() = _address0

    private var _address1: String = ""
    val address1: String get() = _address1

    private var _address2: String = ""
    val address2: String get() = _address2

    private var _address3: String = ""
    val address3: String get() = _address3

    /**
     * Filled on the first read of dni_residencePlace; the address fields are assigned only in
     * init, so the cached array matches them afterwards.
     */
    private var _dniResidencePlace: Array<String>? = null
    val dni_residencePlace: Array<String>
        get() {
            if (_dniResidencePlace == null) {
                _dniResidencePlace = computeResidencePlace()
            }
            return _dniResidencePlace!!
        }

    /**
     * dni_EmisionDate expects this in dd mm yyyy layout and slices it at positions 0-2, 3-5 and
     * 6-10.
     */
    private var _expirationDate: String = ""

    private var _parents: String = ""
    val parents: String get() = _parents

    private var _fatherName: String = ""
    val fatherName: String get() = _fatherName

    private var _motherName: String = ""
    val motherName: String get() = _motherName

    private var _sex: String = ""
    val sex: String get() = _sex

    private var _bytes: ByteArray = ByteArray(0)
    val bytes: ByteArray get() = _bytes

    private var _nationality: String = ""
    val nationality: String get() = _nationality

    init {
        _bytes = rawBytes.copyOf()

        if (rawBytes.isNotEmpty()) {
            try {
                val asn1Is = ASN1InputStream(rawBytes)
                val root: ASN1Primitive = asn1Is.readObject()

                ASN1Dump.dumpAsString(root)

                // A wrong object type or a sequence that is too short throws here or below and is
                // caught at the end. Fields assigned before the failure keep their values, and the
                // rest stay empty.
                val application = root as ASN1ApplicationSpecific
                val fields: ASN1Sequence =
                    application.enclosedObject as ASN1Sequence

                // Fields come by index, not in order: index 6 is the expiration date, 7 is not
                // read, and index 13 goes to address2 while 14 goes to address1.
                _apellido1 = fields.getObjectAt(0).toString()
                _apellido2 = fields.getObjectAt(1).toString()
                _nombre = fields.getObjectAt(2).toString()
                _personalNumber = fields.getObjectAt(3).toString()
                _birthDate = fields.getObjectAt(4).toString()
                _nationality = fields.getObjectAt(5).toString()
                _sex = fields.getObjectAt(8).toString()
                _birthPopulation = fields.getObjectAt(9).toString()
                _birthProvince = fields.getObjectAt(10).toString()
                _expirationDate = fields.getObjectAt(6).toString()
                _parents = fields.getObjectAt(11).toString()

                // One character is dropped before the slash and one after it. In "JUAN / ANA" the
                // slash is at 5, which gives father "JUAN" and mother "ANA". With no slash, both
                // names stay empty.
                val idxParent = _parents.indexOf("/")
                if (idxParent > 0 && (idxParent + 2) <= _parents.length) {
                    _fatherName = _parents.substring(0, idxParent - 1)
                    _motherName = _parents.substring(idxParent + 2)
                }

                _address0 = fields.getObjectAt(12).toString()
                _address1 = fields.getObjectAt(14).toString()
                _address2 = fields.getObjectAt(13).toString()
                _address3 = fields.getObjectAt(15).toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Moves the non-empty addresses to the front in field order and pads with empty strings to
     * exactly four. For example, if only address1 is "X" and address3 is "Y", the result is ["X",
     * "Y", "", ""].
     */
    private fun computeResidencePlace(): Array<String> {
        val addresses = ArrayList<String>(4)
        if (_address0.length > 0) addresses.add(_address0)
        if (_address1.length > 0) addresses.add(_address1)
        if (_address2.length > 0) addresses.add(_address2)
        if (_address3.length > 0) addresses.add(_address3)
        while (addresses.size < 4) {
            addresses.add("")
        }
        return addresses.toTypedArray()
    }

    /**
     * A birth date that Tools can't parse returns -1 without calling getDiffYears.
     */
    fun dniAgeInYears(forDate: Date): Int { return Tools.getDiffYears(getBirthdayDate() ?: return -1, forDate) }

    fun dniAgeInYears(): Int = dniAgeInYears(Calendar.getInstance().time)

    // DNI params: Validez 2 years (<07), 5 (<35), 10 (<80), 1,000 years (>=80)
    fun dni_YearsValidez(age: Int): Int = when {
        // Each bound is an exclusive upper limit: age 6 gives 2, 7 gives 5, 34 gives 5 and 35
        // gives 10.
        age < 7 -> 2
        age < 35 -> 5
        age < 80 -> 10
        else -> 1000
    }

    fun dni_YearsValidez(): Int = dni_YearsValidez("")

    fun dni_YearsValidez(ddmmyyyy: String): Int {
        val expDate = if (ddmmyyyy.isEmpty()) getExpirationDate() else ddmmyyyy
        val f_expirationDate = Tools.ddmmyyyyToDate(expDate) ?: return -1
        // Validity is looked up by the age reached on the expiration date, not today's age. An
        // expiration date that Tools can't parse returns -1.
        return dni_YearsValidez(dniAgeInYears(f_expirationDate))
    }

    fun getExpirationDate(): String = _expirationDate

    fun dni_ExpirationDate(): Date? = Tools.ddmmyyyyToDate(getExpirationDate())

    fun dni_EmisionDate(sep: String, eDate: Date?): String {
        val df = SimpleDateFormat("dd MM yyyy", Locale.ENGLISH)

        // A supplied date is used directly and printed with spaces; sep applies only to the
        // computed result.
        if (eDate != null) {
            //fixed Date
            return df.format(eDate)
        }

        val expirationDate = getExpirationDate()

        // This expiration value gives no issue date; it is the value the age table maps to 1000
        // years. A value shorter than "dd mm yyyy", such as an empty one, gives none either.
        if (expirationDate == "01 01 9999" || expirationDate.length < 10) return ""

        var validezYears = dni_YearsValidez(expirationDate)
        // -1 comes only from an expiration date that Tools can't parse, and ten years is then
        // assumed.
        if (validezYears == -1) {
            validezYears = 10
        }

        var emisionYear: Int
        try {
            emisionYear = expirationDate.substring(6, 10).toInt()
        } catch (e: NumberFormatException) {
            // A non-numeric year gives no issue date; with expiry "15 03 2030" and 10 years the
            // result is "15" sep "03" sep "2020".
            return ""
        }

        // Day and month are copied from the expiration text and only the year is reduced. With
        // expiry "10 06 2028", sep "/" and 5 validity years, the result is "10/06/2023".
        return java.lang.String.format(
            Locale.ENGLISH,
            "%s%s%s%s%04d",
            expirationDate.substring(0, 2),
            sep,
            expirationDate.substring(3, 5),
            sep,
            emisionYear - validezYears
        )
    }

    fun getBirthdayDate(): Date? = Tools.ddmmyyyyToDate(birthDate)

    /**
     * trim removes only outer spaces, so an empty first surname leaves two spaces between the name
     * and the second surname.
     */
    val fullName: String get() = "$_nombre $_apellido1 $_apellido2".trim()

    val apellidos: String get() = "$_apellido1 $_apellido2".trim()

    fun initials(): String {
        // An empty name part adds no letter.
        return "${_apellido1.take(1)}${_apellido2.take(1)}${_nombre.take(1)}"
    }
}
