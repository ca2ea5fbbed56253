/*
 * Parses the machine-readable-zone text stored in a data group 1 byte array into separate identity
 * fields, and maps the first five MRZ characters to an NFCTypeEnum value. The constructor copies
 * the input and reads a length byte at index 4. It then slices the text that follows using a fixed
 * two-line or three-line layout, setting every field exactly once. The getters afterwards only
 * read those values or lightly reformat them. The issuer-name table is filled only when the 88- or
 * 90-character layout is parsed, so issuer returns null for every other layout.
 */
package com.beldatec.dni

import java.util.Locale

/* This class represents data group 1 (DG1) of an identity document.
 * It provides access to the information in the MRZ (machine readable zone).
 * The fields are parsed for MRZs of 88 characters (2 lines of 44) and 90 characters (3 lines of 30);
 * for any other length only the raw MRZ lines (if any) are kept and the fields are empty strings.
 */

class DG1 {

    /**
     * Maps issuer codes to display names and belongs to each instance. It stays empty unless the
     * constructor calls fillHashMap, which happens only in the 88- and 90-character branches.
     */
    private val _countryNames = HashMap<String, String>()
    /**
     * A private copy of the constructor input. The constructor parses every field from this array,
     * and bytes exposes it.
     */
    private val _bytes: ByteArray
    /**
     * The raw MRZ split into fixed-width lines: two of 44, three of 30, two of 36, or an empty
     * array for any other length.
     */
    val MRZ: Array<String>
    private val _documentType: String
    private val _issuerCode: String

    /**
     * The first five MRZ characters with the '<' fillers kept, for example "P<ESP" or "IDESP". It
     * is empty for unparsed layouts, and nfcType matches on this exact string.
     */
    val docPrefix: String //beginning of the MRZ

    private val _documentNumber: String
    /**
     * The trimmed issuer-defined field. The constructor copies the same value into
     * _personalNumber.
     */
    private val _optionalData: String
    private val _personalNumber: String
    private val _dateOfBirth: String
    private val _sex: String
    private val _dateOfExpiry: String
    private val _nationality: String
    private val _surname: String
    private val _name: String

    /**
     * Derived on each read from docPrefix and, for Spanish identity cards, from the first letter
     * of the document number.
     */
    val nfcType: NFCTypeEnum
        get() {
            // Matching is exact and case-sensitive, so "NIESP" and "NiESP" give different results.
            // The "IDESP" branch returns in each of its cases, so it never falls through to the
            // check below. For example, document number "C1234567" gives DNI40, and an empty
            // number gives UNKNOWN.
            when (docPrefix) {
                "C<ITA" -> return NFCTypeEnum.CIE30
                "PAISL" -> return NFCTypeEnum.PASSPORT_ISL
                "PEROU" -> return NFCTypeEnum.PASSPORT_ROU
                "PMCHE" -> return NFCTypeEnum.PASSPORT_CHE
                "PVNOR", "PRNOR" -> return NFCTypeEnum.PASSPORT_NOR
                "P<AUT" -> return NFCTypeEnum.PASSPORT_AUT
                "P<BEL" -> return NFCTypeEnum.PASSPORT_BEL
                "P<BGR" -> return NFCTypeEnum.PASSPORT_BGR
                "P<FRA" -> return NFCTypeEnum.PASSPORT_FRA
                "P<D<<" -> return NFCTypeEnum.PASSPORT_DEU
                "P<DNK" -> return NFCTypeEnum.PASSPORT_DNK
                "P<ESP" -> return NFCTypeEnum.PASSPORT3
                "P<GRC" -> return NFCTypeEnum.PASSPORT_GRC
                "P<HUN" -> return NFCTypeEnum.PASSPORT_HUN
                "P<IRL" -> return NFCTypeEnum.PASSPORT_IRL
                "P<ITA" -> return NFCTypeEnum.PASSPORT_ITA
                "P<LVA" -> return NFCTypeEnum.PASSPORT_LVA
                "P<NOR" -> return NFCTypeEnum.PASSPORT_NOR
                "P<POL" -> return NFCTypeEnum.PASSPORT_POL
                "P<PRT" -> return NFCTypeEnum.PASSPORT_PRT
                "P<SWE" -> return NFCTypeEnum.PASSPORT_SWE
                "P<CHL" -> return NFCTypeEnum.PASSPORT_CHL
                "P<COL" -> return NFCTypeEnum.PASSPORT_COL
                "P<PER" -> return NFCTypeEnum.PASSPORT_PER
                "P<BOL" -> return NFCTypeEnum.PASSPORT_BOL
                "P<GEO" -> return NFCTypeEnum.PASSPORT_GEO
                "P<LTU" -> return NFCTypeEnum.PASSPORT_LTU
                "P<UKR" -> return NFCTypeEnum.PASSPORT_UKR
                "P<GBR" -> return NFCTypeEnum.PASSPORT_GBR
                "P<USA" -> return NFCTypeEnum.PASSPORT_USA
                "NIESP" -> return NFCTypeEnum.IRESPNIE
                "NiESP" -> return NFCTypeEnum.IRESPNIEOLD
                "IRESP" -> return NFCTypeEnum.IRESP40
                "I<PRT" -> return NFCTypeEnum.CC_PRT
                "IPUSA" -> return NFCTypeEnum.PASSPORT
                "P<SVN" -> return NFCTypeEnum.PASSPORT_SVN
                "P<NLD" -> return NFCTypeEnum.PASSPORT_NLD
                "P<CZE" -> return NFCTypeEnum.PASSPORT_CZE
                "P<CRI" -> return NFCTypeEnum.PASSPORT_CRI
                "P<HRV" -> return NFCTypeEnum.PASSPORT_HRV
                "PPNLD" -> return NFCTypeEnum.PASSPORT_NLD
                "P<ECU" -> return NFCTypeEnum.PASSPORT_ECU
                "P<SRB" -> return NFCTypeEnum.PASSPORT_SRB
                "IDESP" -> when (documentNumber.firstOrNull()) {
                    'A' -> return NFCTypeEnum.DNI20
                    'B' -> return NFCTypeEnum.DNI30
                    'C' -> return NFCTypeEnum.DNI40
                    else -> return NFCTypeEnum.UNKNOWN
                }
            }
            // Reached only when no case matched. Any other prefix starting with 'P', such as
            // "P<ARG", gives the generic PASSPORT. An empty docPrefix from an unparsed layout
            // yields null from firstOrNull and therefore UNKNOWN.
            return if (docPrefix.firstOrNull() == 'P') NFCTypeEnum.PASSPORT else NFCTypeEnum.UNKNOWN
        }

    /**
     * Returns the stored array itself rather than making another copy.
     */
    val bytes: ByteArray
        get() = _bytes

    /**
     * rawBytes must hold at least 5 + length bytes, or copyOfRange throws. No other validation is
     * done, and an unexpected length never throws; it only leaves the fields blank.
     */
    constructor(rawBytes: ByteArray) {
        // Copying means that later changes to the caller's array cannot alter what bytes returns.
        _bytes = rawBytes.clone() //make a copy
        // The byte at index 4 is read as a signed value giving the MRZ length, and the text starts
        // at index 5. For example, a value of 90 reads indices 5 through 94. The lengths handled
        // below (72, 88 and 90) all fit in a signed byte.
        val l = _bytes[4].toInt()
        // Decodes with the platform default charset. The fixed character offsets below therefore
        // assume one character per byte, as with ASCII MRZ text.
        val s = String(_bytes.copyOfRange(5, 5 + l))
        val strings: Array<String>

        when {
            // Two lines of 44: the type, issuer and names are on the first line, and the number,
            // dates and optional data are on the second.
            l == 88 -> {
                val s1 = s.substring(0, 44)
                //need to fill hashMap for issuer code
                val s2 = s.substring(44, 88)
                strings = arrayOf(s1, s2)
                fillHashMap()
                _documentType = s1.substring(0, 2).replace('<', ' ').trim()
                // Filler characters are turned into spaces and trimmed, so a German "D<<" becomes
                // "D", matching the single-letter key in fillHashMap, while "ESP" is unchanged.
                _issuerCode = s1.substring(2, 5).replace('<', ' ').trim()
                docPrefix = s1.substring(0, 5)
                val s3 = s1.substring(5, 44)
                // Splits the name area at the first "<<". For example, "AAA<BBB<<CCC<DDD<<<<"
                // gives surname "AAA BBB" and name "CCC DDD", because the single '<' become spaces
                // and the trailing fillers are trimmed away.
                var ix = s3.indexOf("<<", 0)
                if (ix >= 0) {
                    _surname = s3.substring(0, ix).replace('<', ' ').trim()
                    ix += 2
                    _name = s3.substring(ix).replace('<', ' ').trim()
                } else {
                    // Without a "<<" separator, both surname and name are left empty, even if the
                    // name area holds text.
                    _surname = ""
                    _name = ""
                }
                // Reads the document number from positions 0 to 8; position 9 is skipped.
                _documentNumber = s2.substring(0, 9).replace('<', ' ').trim()
                // Reads nationality from positions 10 to 12. Positions 19 and 27, between and
                // after the dates, are skipped as well.
                _nationality = s2.substring(10, 13).replace('<', ' ').trim()
                // The dates are kept as six raw characters and are not trimmed. expDate,
                // getDateOfExpiry and birthdayDateProperty all rely on this YYMMDD order.
                _dateOfBirth = s2.substring(13, 19) //YYMMDD format
                _sex = s2.substring(20, 21)
                _dateOfExpiry = s2.substring(21, 27) //YYMMDD format
                // Reads optional data from positions 28 to 41; positions 42 and 43 are not read.
                _optionalData = s2.substring(28, 42).replace('<', ' ').trim()
                // The personal number is the optional data. personalNumber falls back to the
                // document number when this is empty.
                _personalNumber = _optionalData
            }
            l == 90 -> {
                // Three lines of 30: the number and optional data are on line one, the dates, sex
                // and nationality on line two, and the names on line three.
                val s1 = s.substring(0, 30)
                val s2 = s.substring(30, 60)
                val s3 = s.substring(60, 90)
                strings = arrayOf(s1, s2, s3)
                fillHashMap()
                _documentType = s1.substring(0, 2).replace('<', ' ').trim()
                _issuerCode = s1.substring(2, 5).replace('<', ' ').trim()
                docPrefix = s1.substring(0, 5)
                // Reads the document number from positions 5 to 13; position 14 is skipped, and
                // the optional data runs from 15 to the end of the line.
                _documentNumber = s1.substring(5, 14).replace('<', ' ').trim()
                _optionalData = s1.substring(15, 30).replace('<', ' ').trim()
                _personalNumber = _optionalData
                // On line two, birth date is at positions 0 to 5, sex at 7, expiry at 8 to 13 and
                // nationality at 15 to 17. Positions 6 and 14 are skipped.
                _dateOfBirth = s2.substring(0, 6) //YYMMDD format
                _sex = s2.substring(7, 8)
                _dateOfExpiry = s2.substring(8, 14) //YYMMDD format
                _nationality = s2.substring(15, 18).replace('<', ' ').trim()
                // The names on line three use the same first-"<<" split as the two-line layout.
                var jx = s3.indexOf("<<", 0)
                if (jx >= 0) {
                    _surname = s3.substring(0, jx).replace('<', ' ').trim()
                    jx += 2
                    _name = s3.substring(jx).replace('<', ' ').trim()
                } else {
                    _surname = ""
                    _name = ""
                }
            }
            // Two lines of 36 are kept in MRZ, but every field stays empty. fillHashMap is not
            // called here, so issuer is null and nfcType is UNKNOWN.
            l == 72 -> {
                val s1 = s.substring(0, 36)
                val s2 = s.substring(36, 72)
                strings = arrayOf(s1, s2)
                //the fields are not parsed for this layout
                _documentType = ""
                _issuerCode = ""
                docPrefix = ""
                _documentNumber = ""
                _optionalData = ""
                _personalNumber = ""
                _dateOfBirth = ""
                _sex = ""
                _dateOfExpiry = ""
                _nationality = ""
                _surname = ""
                _name = ""
            }
            else -> {
                //Don't throw exception if the length of the MRZ is not what is expected, just return empty strings
                strings = arrayOf()
                // Any other length, including 0, ends here. MRZ becomes an empty array and every
                // field is blank, so the getters return empty strings, expDate returns 0 and
                // issuer returns null.
                _documentType = ""
                _issuerCode = ""
                docPrefix = ""
                _documentNumber = ""
                _optionalData = ""
                _personalNumber = ""
                _dateOfBirth = ""
                _sex = ""
                _dateOfExpiry = ""
                _nationality = ""
                _surname = ""
                _name = ""
            }
        }
        // Assigned once after the when, so every branch has to set strings before reaching this
        // point.
        MRZ = strings
    }

    /** Returns the full name of the issuing country or organization, or null if the code is unknown.
     */
    val issuer: String?
        get() = _countryNames[_issuerCode]

    /** Returns the document type (e.g. P for passport, I for identity card).
     */
    val documentType: String
        get() = _documentType

    /**
     * Returns the document number.
     */
    val documentNumber: String
        get() = _documentNumber

    /** Returns the expiry date, as an integer, in format YYMMDD (0 if it is not a number).
     */
    val expDate: Int
        get() {
            // Converts the raw expiry to a number. For example, "301231" gives 301231, and
            // "051231" gives 51231 because the leading zero is lost. A blank or non-numeric value
            // makes parseInt throw, and the catch leaves the result at 0.
            var result = 0
            try {
                result = Integer.parseInt(_dateOfExpiry)
            } catch (ignore: Exception) {
            }

            return result
        }

    /** Returns the date of expiry in YYMMDD format.
     */
    val dateOfExpiry: String
        get() = dateOfExpiryProperty

    /**
     * Formats the raw YYMMDD expiry as day, month and year joined by sep. For example, "301231"
     * with "/" gives "31/12/2030". The expiry must be six digits; the blank value of an unparsed
     * layout makes substring throw.
     */
    fun getDateOfExpiry(sep: String) : String {
        // "990101" returns a fixed string with spaces whatever sep is passed, instead of the 2099
        // date the general path would produce.
        if (_dateOfExpiry == "990101") return "01 01 9999"
        val year = _dateOfExpiry.substring(0, 2).toInt()
        val month = _dateOfExpiry.substring(2, 4).toInt()
        val day = _dateOfExpiry.substring(4, 6).toInt()
        // The year is always prefixed with "20", so "951231" becomes 2095, not 1995.
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.ENGLISH, "%02d%s%02d%s20%02d", day, sep, month, sep, year)
    }
    /** Returns the date of birth in YYMMDD format.
     */
    val dateOfBirth: String
        get() = _dateOfBirth

    /**
     * Returns the same value as birthdayDateProperty, which passes the raw birth date to
     * Tools.YYMMDDToDDMMYYYY with a space separator and the flag true.
     */
    val birthdayDate: String
        get() = birthdayDateProperty

    /** Returns the date of expiry in YYMMDD format.
     */
    val dateOfExpiryProperty: String
        get() = _dateOfExpiry

    /**
     * Returns the date of birth converted by Tools.YYMMDDToDDMMYYYY.
     */
    val birthdayDateProperty: String
        get() = Tools.YYMMDDToDDMMYYYY(_dateOfBirth, " ", true)

    /** Returns the sex of the person ("M" or "F").
     */
    val sex: String
        get() = _sex

    /** Returns the surname of the person.
     */
    val surname: String
        get() = _surname

    /** Returns the name of the person.
     */
    val name: String
        get() = _name

    /** Returns the nationality of the person.
     */
    val nationality: String
        get() = _nationality

    /**
     * Returns the optional data. (optional data is limited, designated, and used by the issuing State or organization)
     */
    val optionalData: String
        get() = _optionalData

    /**
     * Returns the personal number if available. If it's not available, returns the Document Number
     */
    val personalNumber: String
        get() = if (!_personalNumber.isEmpty()) _personalNumber else documentNumber

    /**
     * Fills countryNames HashMap.
     * This function is used to obtain the full names of countries and organizations from a given three-letter abbreviation.
     */
    private fun fillHashMap() {
        // Plain map assignments, so calling this more than once just writes the same values again.
        // Keys are three-letter codes, apart from the single "D" that matches the trimmed German
        // issuer code.
        _countryNames["ABW"] = "Aruba"
        _countryNames["AFG"] = "Afghanistan"
        _countryNames["AGO"] = "Angola"
        _countryNames["AIA"] = "Anguilla"
        _countryNames["ALA"] = "Åland Islands"
        _countryNames["ALB"] = "Albania"
        _countryNames["AND"] = "Andorra"
        _countryNames["ANT"] = "Netherlands Antilles"
        _countryNames["ARE"] = "United Arab Emirates"
        _countryNames["ARG"] = "Argentina"
        _countryNames["ARM"] = "Armenia"
        _countryNames["ASM"] = "American Samoa"
        _countryNames["ATA"] = "Antarctica"
        _countryNames["ATF"] = "French Southern Territories"
        _countryNames["ATG"] = "Antigua and Barbuda"
        _countryNames["AUS"] = "Australia"
        _countryNames["AUT"] = "Austria"
        _countryNames["AZE"] = "Azerbaijan"
        _countryNames["BDI"] = "Burundi"
        _countryNames["BDR"] = "Bundesdruckerei"
        _countryNames["BEL"] = "Belgium"
        _countryNames["BEN"] = "Benin"
        _countryNames["BFA"] = "Burkina Faso"
        _countryNames["BGD"] = "Bangladesh"
        _countryNames["BGR"] = "Bulgaria"
        _countryNames["BHR"] = "Bahrain"
        _countryNames["BHS"] = "Bahamas"
        _countryNames["BIH"] = "Bosnia and Herzegovina"
        _countryNames["BLR"] = "Belarus"
        _countryNames["BLZ"] = "Belize"
        _countryNames["BMU"] = "Bermuda"
        _countryNames["BOL"] = "Bolivia"
        _countryNames["BRA"] = "Brazil"
        _countryNames["BRB"] = "Barbados"
        _countryNames["BRN"] = "Brunei Darussalam"
        _countryNames["BTN"] = "Bhutan"
        _countryNames["BVT"] = "Bouvet Island"
        _countryNames["BWA"] = "Botswana"
        _countryNames["CAF"] = "Central African Republic"
        _countryNames["CAN"] = "Canada"
        _countryNames["CCK"] = "Cocos (Keeling) Islands"
        _countryNames["CHE"] = "Switzerland"
        _countryNames["CHL"] = "Chile"
        _countryNames["CHN"] = "China"
        _countryNames["CIV"] = "Côte d\'Ivoire"
        _countryNames["CMR"] = "Cameroon"
        _countryNames["COD"] = "Congo, the Democratic Republic of the"
        _countryNames["COG"] = "Congo"
        _countryNames["COK"] = "Cook Islands"
        _countryNames["COL"] = "Colombia"
        _countryNames["COM"] = "Comoros"
        _countryNames["CPV"] = "Cape Verde"
        _countryNames["CRI"] = "Costa Rica"
        _countryNames["CUB"] = "Cuba"
        _countryNames["CXR"] = "Christmas Island"
        _countryNames["CYM"] = "Cayman Islands"
        _countryNames["CYP"] = "Cyprus"
        _countryNames["CZE"] = "Czech Republic"
        // The key is just "D" because the constructor trims the fillers from "D<<" before the
        // lookup.
        _countryNames["D"] = "Germany"
        _countryNames["DJI"] = "Djibouti"
        _countryNames["DMA"] = "Dominica"
        _countryNames["DNK"] = "Denmark"
        _countryNames["DOM"] = "Dominican Republic"
        _countryNames["DZA"] = "Algeria"
        _countryNames["ECU"] = "Ecuador"
        _countryNames["EGY"] = "Egypt"
        _countryNames["ERI"] = "Eritrea"
        _countryNames["ESH"] = "Western Sahara"
        _countryNames["ESP"] = "España"
        _countryNames["EST"] = "Estonia"
        _countryNames["ETH"] = "Ethiopia"
        _countryNames["FIN"] = "Finland"
        _countryNames["FJI"] = "Fiji"
        _countryNames["FLK"] = "Falkland Islands (Malvinas)"
        _countryNames["FRA"] = "France"
        _countryNames["FRO"] = "Faroe Islands"
        _countryNames["FSM"] = "Micronesia, Federated States of"
        _countryNames["GAB"] = "Gabon"
        _countryNames["GBR"] = "United Kingdom"
        _countryNames["GEO"] = "Georgia"
        _countryNames["GGY"] = "Guernsey"
        _countryNames["GHA"] = "Ghana"
        _countryNames["GIB"] = "Gibraltar"
        _countryNames["GIN"] = "Guinea"
        _countryNames["GLP"] = "Guadeloupe"
        _countryNames["GMB"] = "Gambia"
        _countryNames["GNB"] = "Guinea-Bissau"
        _countryNames["GNQ"] = "Equatorial Guinea"
        _countryNames["GRC"] = "Greece"
        _countryNames["GRD"] = "Grenada"
        _countryNames["GRL"] = "Greenland"
        _countryNames["GTM"] = "Guatemala"
        _countryNames["GUF"] = "French Guiana"
        _countryNames["GUM"] = "Guam"
        _countryNames["GUY"] = "Guyana"
        _countryNames["HKG"] = "Hong Kong"
        _countryNames["HMD"] = "Heard Island and McDonald Islands"
        _countryNames["HND"] = "Honduras"
        _countryNames["HRV"] = "Croatia"
        _countryNames["HTI"] = "Haiti"
        _countryNames["HUN"] = "Hungary"
        _countryNames["IDN"] = "Indonesia"
        _countryNames["IMN"] = "Isle of Man"
        _countryNames["IND"] = "India"
        _countryNames["IOT"] = "British Indian Ocean Territory"
        _countryNames["IRL"] = "Ireland"
        _countryNames["IRN"] = "Iran, Islamic Republic of"
        _countryNames["IRQ"] = "Iraq"
        _countryNames["ISL"] = "Iceland"
        _countryNames["ISR"] = "Israel"
        _countryNames["ITA"] = "Italy"
        _countryNames["JAM"] = "Jamaica"
        _countryNames["JEY"] = "Jersey"
        _countryNames["JOR"] = "Jordan"
        _countryNames["JPN"] = "Japan"
        _countryNames["KAZ"] = "Kazakhstan"
        _countryNames["KEN"] = "Kenya"
        _countryNames["KGZ"] = "Kyrgyzstan"
        _countryNames["KHM"] = "Cambodia"
        _countryNames["KIR"] = "Kiribati"
        _countryNames["KNA"] = "Saint Kitts and Nevis"
        _countryNames["KOR"] = "Korea, Republic of"
        _countryNames["KWT"] = "Kuwait"
        _countryNames["LAO"] = "Lao People\'s Democratic Republic"
        _countryNames["LBN"] = "Lebanon"
        _countryNames["LBR"] = "Liberia"
        _countryNames["LBY"] = "Libyan Arab Jamahiriya"
        _countryNames["LCA"] = "Saint Lucia"
        _countryNames["LIE"] = "Liechtenstein"
        _countryNames["LKA"] = "Sri Lanka"
        _countryNames["LSO"] = "Lesotho"
        _countryNames["LTU"] = "Lithuania"
        _countryNames["LUX"] = "Luxembourg"
        _countryNames["LVA"] = "Latvia"
        _countryNames["MAC"] = "Macao"
        _countryNames["MAR"] = "Morocco"
        _countryNames["MCO"] = "Monaco"
        _countryNames["MDA"] = "Moldova, Republic of"
        _countryNames["MDG"] = "Madagascar"
        _countryNames["MDV"] = "Maldives"
        _countryNames["MEX"] = "Mexico"
        _countryNames["MHL"] = "Marshall Islands"
        _countryNames["MKD"] = "Macedonia, the former Yugoslav Republic of"
        _countryNames["MLI"] = "Mali"
        _countryNames["MLT"] = "Malta"
        _countryNames["MMR"] = "Myanmar"
        _countryNames["MNE"] = "Montenegro"
        _countryNames["MNG"] = "Mongolia"
        _countryNames["MNP"] = "Northern Mariana Islands"
        _countryNames["MOZ"] = "Mozambique"
        _countryNames["MRT"] = "Mauritania"
        _countryNames["MSR"] = "Montserrat"
        _countryNames["MTQ"] = "Martinique"
        _countryNames["MUS"] = "Mauritius"
        _countryNames["MWI"] = "Malawi"
        _countryNames["MYS"] = "Malaysia"
        _countryNames["MYT"] = "Mayotte"
        _countryNames["NAM"] = "Namibia"
        _countryNames["NCL"] = "New Caledonia"
        _countryNames["NER"] = "Niger"
        _countryNames["NFK"] = "Norfolk Island"
        _countryNames["NGA"] = "Nigeria"
        _countryNames["NIC"] = "Nicaragua"
        _countryNames["NIU"] = "Niue"
        _countryNames["NLD"] = "Netherlands"
        _countryNames["NOR"] = "Norway"
        _countryNames["NPL"] = "Nepal"
        _countryNames["NRU"] = "Nauru"
        _countryNames["NZL"] = "New Zealand"
        _countryNames["OMN"] = "Oman"
        _countryNames["PAK"] = "Pakistan"
        _countryNames["PAN"] = "Panama"
        _countryNames["PCN"] = "Pitcairn"
        _countryNames["PER"] = "Peru"
        _countryNames["PHL"] = "Philippines"
        _countryNames["PLW"] = "Palau"
        _countryNames["PNG"] = "Papua New Guinea"
        _countryNames["POL"] = "Poland"
        _countryNames["PRI"] = "Puerto Rico"
        _countryNames["PRK"] = "Korea, Democratic People\'s Republic of"
        _countryNames["PRT"] = "Portugal"
        _countryNames["PRY"] = "Paraguay"
        _countryNames["PSE"] = "Palestinian Territory, Occupied"
        _countryNames["PYF"] = "French Polynesia"
        _countryNames["QAT"] = "Qatar"
        _countryNames["REU"] = "Réunion"
        _countryNames["ROU"] = "Romania"
        _countryNames["RUS"] = "Russian Federation"
        _countryNames["RWA"] = "Rwanda"
        _countryNames["SAU"] = "Saudi Arabia"
        _countryNames["SDN"] = "Sudan"
        _countryNames["SEN"] = "Senegal"
        _countryNames["SGP"] = "Singapore"
        _countryNames["SGS"] = "South Georgia and the South Sandwich Islands"
        _countryNames["SHN"] = "Saint Helena"
        _countryNames["SJM"] = "Svalbard and Jan Mayen"
        _countryNames["SLB"] = "Solomon Islands"
        _countryNames["SLE"] = "Sierra Leone"
        _countryNames["SLV"] = "El Salvador"
        _countryNames["SMR"] = "San Marino"
        _countryNames["SOM"] = "Somalia"
        _countryNames["SPM"] = "Saint Pierre and Miquelon"
        _countryNames["SRB"] = "Serbia"
        _countryNames["STP"] = "Sao Tome and Principe"
        _countryNames["SUR"] = "Suriname"
        _countryNames["SVK"] = "Slovakia"
        _countryNames["SVN"] = "Slovenia"
        _countryNames["SWE"] = "Sweden"
        _countryNames["SWZ"] = "Swaziland"
        _countryNames["SYC"] = "Seychelles"
        _countryNames["SYR"] = "Syrian Arab Republic"
        _countryNames["TCA"] = "Turks and Caicos Islands"
        _countryNames["TCD"] = "Chad"
        _countryNames["TGO"] = "Togo"
        _countryNames["THA"] = "Thailand"
        _countryNames["TJK"] = "Tajikistan"
        _countryNames["TKL"] = "Tokelau"
        _countryNames["TKM"] = "Turkmenistan"
        _countryNames["TLS"] = "Timor-Leste"
        _countryNames["TON"] = "Tonga"
        _countryNames["TTO"] = "Trinidad and Tobago"
        _countryNames["TUN"] = "Tunisia"
        _countryNames["TUR"] = "Turkey"
        _countryNames["TUV"] = "Tuvalu"
        _countryNames["TWN"] = "Taiwan, Province of China"
        _countryNames["TZA"] = "Tanzania, United Republic of"
        _countryNames["UGA"] = "Uganda"
        _countryNames["UKR"] = "Ukraine"
        _countryNames["UMI"] = "United States Minor Outlying Islands"
        _countryNames["URY"] = "Uruguay"
        _countryNames["USA"] = "United States"
        _countryNames["UTO"] = "Utopia"
        _countryNames["UZB"] = "Uzbekistan"
        _countryNames["VAT"] = "Holy See (Vatican City State)"
        _countryNames["VCT"] = "Saint Vincent and the Grenadines"
        _countryNames["VEN"] = "Venezuela"
        _countryNames["VGB"] = "Virgin Islands, British"
        _countryNames["VIR"] = "Virgin Islands, U.S."
        _countryNames["VNM"] = "Viet Nam"
        _countryNames["VUT"] = "Vanuatu"
        _countryNames["WLF"] = "Wallis and Futuna"
        _countryNames["WSM"] = "Samoa"
        _countryNames["YEM"] = "Yemen"
        _countryNames["ZAF"] = "South Africa"
        _countryNames["ZMB"] = "Zambia"
        // The table ends here. A code missing from it, or left blank by an unparsed layout, makes
        // issuer return null rather than throw.
        _countryNames["ZWE"] = "Zimbabwe"
    }
}
