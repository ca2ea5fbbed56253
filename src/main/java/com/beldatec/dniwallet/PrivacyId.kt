/*
 * Lists the fields a privacy request can name and converts each one to and from a text key.
 * getName gives a constant's key, getIDFromName maps a key back and falls back to UNKNOWN, and
 * getTitle builds a lookup string from the key. The two when blocks are separate hand-kept tables,
 * so a new constant needs matching entries in both before a key can round-trip.
 */
package com.beldatec.dniwallet

/**
 * ageLimit stays -1 unless a constant gives an age, and only the OVER constants give one.
 */
enum class PrivacyId(val ageLimit: Int = -1) {
    /**
     * Declaration order sets each ordinal and the order that values() returns.
     */
    TOKEN_ID, DNI_NUM, NAME,
    APEL1, APEL2, SURNAME1, SURNAME2,
    SURNAMES, FULLNAME, PERSONAL_NUMBER, SEX, NATION,
    /**
     * Each of these carries the age in its own name, so OVER18 has ageLimit 18 and OVER68 has 68.
     */
    OVER14(14), OVER15(15), OVER16(16), OVER18(18),
    OVER21(21), OVER25(25), OVER60(60), OVER65(65),
    OVER68(68), AGE, BIRTH, ISSUED, VALID, DOCNUM, CAN,
    SIGNATURE, PHOTO, ADDR, ADDR0, ADDR1, ADDR2, ADDR3,
    BIRTHP, FATHER, MOTHER, CHILD_OF, INITIALS, TEAM,
    PERMIT1, PERMIT2, PERMIT3, REMARKS1, REMARKS2, OFFICIO1,
    OFFICIO2, HEIGHT, FISCALCODE, BIRTHCERT, ISCRIZIONE,
    PARENTS2 , NAF, SNS, EYECOLOUR, AUTHORITY, APELS,
    CEV, CERT_AUTH, CERT_SIGN, DG2_EVID, DG7_EVID, DG11_EVID,
    DG13_EVID, SOD_EVID, PHOTOCOPY, PHOTOCOPY_BW, CONSENT, PHYSICAL,
    GEOLOC, DNI_SIGN, VIDEO_SELFIE, FACE_DNI,
    OCSP_NIC_EXP, OCSP_DPG, OCSP_NOT_TAMPERED,
    OCSP_CERT_EXPIRATED, OCSP_FNMT, OCSP_LIVE,
    /**
     * UNKNOWN is what getIDFromName returns for any unmatched key, and
     * PrivacyBlock.stringToMandatory filters it out.
     */
    EMAIL, MOBILE, CREDITCARD, CCEXP, CCV, IBAN, UNKNOWN;

    /**
     * The when is an expression with no else, so the compiler requires a branch for every
     * constant. Keys do not come from constant names and keep their own spelling and case. For
     * example, PERSONAL_NUMBER gives personalNumber.
     */
    fun getName() : String {
        return when (this) {
            TOKEN_ID -> "token_id"
            DNI_NUM -> "dninum"
            NAME -> "name"
            APEL1 -> "apel1"
            APEL2 -> "apel2"
            SURNAME1 -> "surname1"
            SURNAME2 -> "surname2"
            SURNAMES -> "surnames"
            FULLNAME -> "fullname"
            PERSONAL_NUMBER -> "personalNumber"
            SEX -> "sex"
            NATION -> "nation"
            OVER14 -> "over14"
            OVER15 -> "over15"
            OVER16 -> "over16"
            OVER18 -> "over18"
            OVER21 -> "over21"
            OVER25 -> "over25"
            OVER60 -> "over60"
            OVER65 -> "over65"
            OVER68 -> "over68"
            AGE -> "age"
            BIRTH -> "birth"
            ISSUED -> "issued"
            VALID -> "valid"
            DOCNUM -> "docnum"
            CAN -> "can"
            SIGNATURE -> "signature"
            PHOTO -> "photo"
            ADDR -> "addr"
            ADDR0 -> "addr0"
            ADDR1 -> "addr1"
            ADDR2 -> "addr2"
            ADDR3 -> "addr3"
            BIRTHP -> "birthp"
            FATHER -> "father"
            MOTHER -> "mother"
            CHILD_OF -> "child_of"
            INITIALS -> "initials"
            TEAM -> "team"
            PERMIT1 -> "permit1"
            PERMIT2 -> "permit2"
            PERMIT3 -> "permit3"
            REMARKS1 -> "remarks1"
            REMARKS2 -> "remarks2"
            OFFICIO1 -> "officio1"
            OFFICIO2 -> "officio2"
            HEIGHT -> "height"
            FISCALCODE -> "fiscalcode"
            BIRTHCERT -> "birthcert"
            ISCRIZIONE -> "iscrizione"
            // The key differs from the constant name here. PARENTS2 gives parents, and
            // getIDFromName maps parents back to PARENTS2, so both sides must change together.
            PARENTS2 -> "parents"
            NAF -> "naf"
            SNS -> "sns"
            EYECOLOUR -> "eyecolour"
            AUTHORITY -> "authority"
            APELS -> "apels"
            CEV -> "cev"
            CERT_AUTH -> "cert_auth"
            CERT_SIGN -> "cert_sign"
            DG2_EVID -> "dg2_evid"
            DG7_EVID -> "dg7_evid"
            DG11_EVID -> "dg11_evid"
            DG13_EVID -> "dg13_evid"
            SOD_EVID -> "sod_evid"
            PHOTOCOPY -> "photocopy"
            PHOTOCOPY_BW -> "photocopy_bw"
            CONSENT -> "consent"
            PHYSICAL -> "physical"
            GEOLOC -> "geoloc"
            DNI_SIGN -> "dni_sign"
            VIDEO_SELFIE -> "video_selfie"
            FACE_DNI -> "face_dni"
            // OCSP keys are mixed case, and getIDFromName matches exactly, so ocsp_nicexp in lower
            // case gives UNKNOWN.
            OCSP_NIC_EXP -> "ocsp_nicExp"
            OCSP_DPG -> "ocsp_dpg"
            OCSP_NOT_TAMPERED -> "ocsp_notTampered"
            OCSP_CERT_EXPIRATED -> "ocsp_certExpirated"
            OCSP_FNMT -> "ocsp_fnmt"
            OCSP_LIVE -> "ocsp_live"
            EMAIL -> "email"
            MOBILE -> "mobile"
            CREDITCARD -> "creditcard"
            CCEXP -> "ccexp"
            CCV -> "ccv"
            IBAN -> "iban"
            // getIDFromName has no branch for unknown, but its else case still returns UNKNOWN, so
            // this key also round-trips.
            UNKNOWN -> "unknown"
        }
    }

    /**
     * Puts a dot before the key and then calls localized() on it. For example, PHOTO passes
     * .photo.
     */
    fun getTitle(): String {
        return ".${getName()}".localized()
    }

    /**
     * Placing the lookup in the companion object lets callers call it on the type, as
     * PrivacyId.getIDFromName.
     */
    companion object {

        /**
         * Matches the whole string exactly and with case, without trimming. stringToMandatory
         * trims before calling it. The return type is non-null, so every input yields a constant.
         */
        fun getIDFromName(name: String): PrivacyId {
            // Any string not listed, such as Photo or name with a trailing space, falls through to
            // UNKNOWN.
            return when (name) {
                "token_id" -> TOKEN_ID
                "dninum" -> DNI_NUM
                "name" -> NAME
                "apel1" -> APEL1
                "apel2" -> APEL2
                "surname1" -> SURNAME1
                "surname2" -> SURNAME2
                "surnames" -> SURNAMES
                "fullname" -> FULLNAME
                "personalNumber" -> PERSONAL_NUMBER
                "sex" -> SEX
                "nation" -> NATION
                "over14" -> OVER14
                "over15" -> OVER15
                "over16" -> OVER16
                "over18" -> OVER18
                "over21" -> OVER21
                "over25" -> OVER25
                "over60" -> OVER60
                "over65" -> OVER65
                "over68" -> OVER68
                "age" -> AGE
                "birth" -> BIRTH
                "issued" -> ISSUED
                "valid" -> VALID
                "docnum" -> DOCNUM
                "can" -> CAN
                "signature" -> SIGNATURE
                "photo" -> PHOTO
                "addr" -> ADDR
                "addr0" -> ADDR0
                "addr1" -> ADDR1
                "addr2" -> ADDR2
                "addr3" -> ADDR3
                "birthp" -> BIRTHP
                "father" -> FATHER
                "mother" -> MOTHER
                "child_of" -> CHILD_OF
                "initials" -> INITIALS
                "team" -> TEAM
                "permit1" -> PERMIT1
                "permit2" -> PERMIT2
                "permit3" -> PERMIT3
                "remarks1" -> REMARKS1
                "remarks2" -> REMARKS2
                "officio1" -> OFFICIO1
                "officio2" -> OFFICIO2
                "height" -> HEIGHT
                "fiscalcode" -> FISCALCODE
                "birthcert" -> BIRTHCERT
                "iscrizione" -> ISCRIZIONE
                "parents" -> PARENTS2
                "naf" -> NAF
                "sns" -> SNS
                "eyecolour" -> EYECOLOUR
                "authority" -> AUTHORITY
                "apels" -> APELS
                "cev" -> CEV
                "cert_auth" -> CERT_AUTH
                "cert_sign" -> CERT_SIGN
                "dg2_evid" -> DG2_EVID
                "dg7_evid" -> DG7_EVID
                "dg11_evid" -> DG11_EVID
                "dg13_evid" -> DG13_EVID
                "sod_evid" -> SOD_EVID
                "photocopy" -> PHOTOCOPY
                "photocopy_bw" -> PHOTOCOPY_BW
                "consent" -> CONSENT
                "physical" -> PHYSICAL
                "geoloc" -> GEOLOC
                "dni_sign" -> DNI_SIGN
                "video_selfie" -> VIDEO_SELFIE
                "face_dni" -> FACE_DNI
                "ocsp_nicExp" -> OCSP_NIC_EXP
                "ocsp_dpg" -> OCSP_DPG
                "ocsp_notTampered" -> OCSP_NOT_TAMPERED
                "ocsp_certExpirated" -> OCSP_CERT_EXPIRATED
                "ocsp_fnmt" -> OCSP_FNMT
                "ocsp_live" -> OCSP_LIVE
                "email" -> EMAIL
                "mobile" -> MOBILE
                "creditcard" -> CREDITCARD
                "ccexp" -> CCEXP
                "ccv" -> CCV
                "iban" -> IBAN
                else -> UNKNOWN
            }
        }
    }
}

/**
 * Holds the six OCSP constants as one read-only list, in the order they are declared.
 */
val ocspPrivacyIds = listOf(PrivacyId.OCSP_NIC_EXP, PrivacyId.OCSP_DPG,
    PrivacyId.OCSP_NOT_TAMPERED, PrivacyId.OCSP_CERT_EXPIRATED,
    PrivacyId.OCSP_FNMT, PrivacyId.OCSP_LIVE)
