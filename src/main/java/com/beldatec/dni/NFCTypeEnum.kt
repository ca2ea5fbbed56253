package com.beldatec.dni

import com.beldatec.dniwallet.R
import com.beldatec.dniwallet.Strings

/**
 * Enumerador de las posibles tarjetas que se pueden detectar por el NFC
 */
enum class NFCTypeEnum(val card: Int) {
    /**
     * Card codes are not contiguous. Codes with no entry, such as 5 to 7, make valueOf return
     * null.
     */
    DNI10(1),
    DNI20(2),
    DNI30(3),
    DNI40(4),

    /** Permiso de conducción de la UE  */
    DRIVER_ES(8),

    /** Foto DNI  */
    DNI_FOTO(9),

    /** Documento IRESP 4.0  */
    IRESP40(14),

    /** Documento NIE  */
    IRESPNIE(15),
    /**
     * IRESPNIEOLD and IRESPNIE match none of isDNI, isIRESP or isPassport, so their title falls
     * back to nic_detail.
     */
    IRESPNIEOLD(16),

    /** Pasaporte eMRTD con formato MRZ2  */
    PASSPORT2(22),

    /** Pasaporte eMRTD con formato MRZ3  */
    PASSPORT3(23),

    /** Pasaporte eMRTD sin identificacion de pais  */
    PASSPORT(30),

    /** Pasaporte eMRTD internacionales  */
    PASSPORT_USA(31),
    PASSPORT_ITA(32),
    PASSPORT_CHL(33),
    PASSPORT_CHE(34),
    PASSPORT_FRA(35),
    PASSPORT_GEO(36),
    PASSPORT_GBR(37),
    PASSPORT_POL(38),
    PASSPORT_ROU(39),
    PASSPORT_DEU(40),
    PASSPORT_SRB(41),
    PASSPORT_PRT(42),
    PASSPORT_COL(43),
    PASSPORT_BOL(44),
    PASSPORT_PER(45),
    PASSPORT_ECU(46),
    PASSPORT_AUT(47),
    PASSPORT_BEL(48),
    PASSPORT_BGR(49),
    PASSPORT_CRI(50),
    PASSPORT_CZE(51),
    PASSPORT_DNK(52),
    PASSPORT_GRC(53),
    PASSPORT_HRV(54),
    PASSPORT_HUN(55),
    PASSPORT_IRL(56),
    PASSPORT_ISL(57),
    PASSPORT_LTU(58),
    PASSPORT_LVA(59),
    PASSPORT_NLD(60),
    PASSPORT_NOR(61),
    PASSPORT_SVN(62),
    PASSPORT_SWE(63),
    PASSPORT_UKR(64),

    /** Certificados digitales  */
    CERT_FNMT(70),
    CERT_CAM(71),

    CIE30(1003),
    CC_PRT(1006),
    UNKNOWN(-1);

    /**
     * Título de la tarjeta.
     *
     * @return el string de la tarjeta
     */
    val title: String
        get() = Strings[if (isDNI()) if (CIE30 === this) R.string.caption_cie else if (CC_PRT === this) R.string.caption_ccprt else R.string.caption_dni else if (isIRESP()) R.string.residence_permit else if (isPassport) R.string.passport else R.string.nic_detail]

    /**
     * DNI10 is listed neither here nor in isDNI, so both its short and full title resolve to
     * nic_detail.
     */
    val titleShort: String
        get() {
            when (this) {
                DNI20, DNI30, DNI40 -> return Strings[R.string.dni]
                IRESP40 -> return Strings[R.string.permit]
                // CIE and CC are fixed literals and are not taken from string resources.
                CIE30 -> return "CIE"
                CC_PRT -> return "CC"
                else -> return title
            }
        }

    /** @return booleano indicando si es un DNI
     */
    fun isDNI(): Boolean {
        // CIE30 and CC_PRT count as DNI here; title then gives each its own caption.
        return this === DNI20 || this === DNI30 || this === DNI40 || this === CIE30 || this === CC_PRT
    }

    /** @return booleano indicando si es un IRESP
     */
    fun isIRESP(): Boolean {
        // Only IRESP40 counts; the NIE documents are excluded.
        return this === IRESP40
    }

    /**
     * Every PASSPORT entry from code 22 to 64 must be listed here. A new country missing from this
     * list gets the nic_detail title.
     */
    val isPassport: Boolean
        get() = (this === PASSPORT2
                || this === PASSPORT3
                || this === PASSPORT
                || this === PASSPORT_USA
                || this === PASSPORT_ITA
                || this === PASSPORT_CHL
                || this === PASSPORT_CHE
                || this === PASSPORT_FRA
                || this === PASSPORT_GEO
                || this === PASSPORT_GBR
                || this === PASSPORT_POL
                || this === PASSPORT_ROU
                || this === PASSPORT_DEU
                || this === PASSPORT_SRB
                || this === PASSPORT_PRT
                || this === PASSPORT_COL
                || this === PASSPORT_BOL
                || this === PASSPORT_PER
                || this === PASSPORT_ECU
                || this === PASSPORT_AUT
                || this === PASSPORT_BEL
                || this === PASSPORT_BGR
                || this === PASSPORT_CRI
                || this === PASSPORT_CZE
                || this === PASSPORT_DNK
                || this === PASSPORT_GRC
                || this === PASSPORT_HRV
                || this === PASSPORT_HUN
                || this === PASSPORT_IRL
                || this === PASSPORT_ISL
                || this === PASSPORT_LTU
                || this === PASSPORT_LVA
                || this === PASSPORT_NLD
                || this === PASSPORT_NOR
                || this === PASSPORT_SVN
                || this === PASSPORT_SWE
                || this === PASSPORT_UKR)

    companion object {
        /**
         * Encuentra una tarjeta según el código correspondiente
         *
         * @param code código correspondiente a la tarjeta
         * @return tarjeta correspondiente
         */
        fun valueOf(code: Int): NFCTypeEnum? {
            // Linear scan. valueOf(-1) returns UNKNOWN, while any other unlisted code returns null
            // rather than UNKNOWN.
            for (it in values()) {
                if (it.card == code) return it
            }
            return null
        }
    }
}
