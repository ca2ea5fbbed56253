package com.beldatec.dni

class DGFF(rawBytes: ByteArray) {

    /* line feed */
    private var strings: Array<String>? = null

    init {
        if (rawBytes.isNotEmpty()) {
            try {
                val string = String(rawBytes)
                strings = string.split("\n").toTypedArray()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns row i of the MRZ from field 16, split by length: 72 = 2×36, 88 = 2×44, 90 = 3×30. An
     * out-of-range i gives "", an empty field gives def[i], and any other length gives "". For 72
     * or 88 characters, i = 2 gives "".
     */
    fun MRZ(def: Array<String>, i: Int): String {
        if (i < 0 || i >= def.size) return ""
        val mrz = getField(16, "")
        if (mrz.isEmpty()) return def.get(i)
        when (mrz.length) {
            72 -> return mrz.drop(i * 36).take(36)
            88 -> return mrz.drop(i * 44).take(44)
            90 -> return mrz.drop(i * 30).take(30)
            else -> return ""
        }
    }

    /* linea 1 */
    fun getOcrTeam(nfcType: NFCTypeEnum): String {
        val default: String
        if (nfcType.isDNI()) {
            default = "2839166D1"
        } else {
            default = "DGP-2839166P1"
        }
        return getField(0, default)
    }

    fun getOcrIssued(def: String?): String {
        var ret = getField(1, def)
        if (ret.contains("-")) {
            // Keeps only the last two characters; drop count is clamped at zero.
            ret = ret.drop(if (ret.length - 2 < 0) 0 else ret.length - 2)
        }
        return ret
    }

    /**
     * Expects a dd?mm?yyyy shape, e.g. "05.03.2021" -> "050321"; a value with '-' or a shorter one
     * gives "".
     */
    fun ocrIssuedShort(def: String?) : String {
        val v = getField(1, def)
        if (v.contains("-") || v.length < 10) { return "" }
        val d = v.substring(0, 2)
        val m = v.substring(3, 5)
        val y = v.substring(8, 10)
        return d + m + y
    }

    fun getOcrLang(nfcType: NFCTypeEnum): String {
        var lang = getField(3, "")
        if (nfcType == NFCTypeEnum.IRESP40)
            return lang
        val team = getOcrTeam(nfcType)
        if (team == "123456789") {
            return "es"
        }
        /* the team code selects the regional language */
        try {
            // Strips the "DGP-" prefix and parses the first two characters, the province code, as a
            // number; a non-numeric code falls back to "es".
            when (team.replace("DGP-","").take(2).toInt()) {
                3,7,8,12,17,25,43,46 -> return "ca"
                15,27,32,36 -> return "gl"
                1,20,48 -> return "eu"
            }
        } catch (e: NumberFormatException) {
            return "es"
        }
        return lang
    }

    /**
     * False when the text was empty or could not be split.
     */
    fun hasField(idx: Int): Boolean =
        if (strings == null || idx < 0 || idx >= strings!!.size) false else true

    fun getField(idx: Int, def: String?): String {
        // A null def becomes "", so callers always receive a non-null string.
        if (strings == null) return def ?: ""
        return if (idx < 0 || idx >= strings!!.size) def ?: "" else strings!!.get(idx)
    }

    /* linea 2 */
    fun issued(): String {
        return getField(1, "")
    }

    /* linea 3: fecha de nacimiento */
    fun birth(): String {
        return getField(2, "")
    }

    fun ocrName3(): String {
        return getField(6, "")
    }

    fun ocrName2(def: String?): String {
        return getField(5, def)
    }

    fun ocrName1(def: String?): String {
        return getField(4, def)
    }

    fun permiso1(): String {
        return getField(7, "")
    }

    fun permiso2(): String {
        return getField(8, "")
    }

    fun permiso3(): String {
        return getField(9, "")
    }

    fun remarks1(): String {
        return getField(10, "")
    }

    fun remarks2(): String {
        return getField(11, "")
    }

    fun address1(): String {
        return getField(12, "")
    }

    fun address2(): String {
        return getField(13, "")
    }

    fun address3(): String {
        return getField(14, "")
    }

    fun address4(): String {
        return getField(15, "")
    }

}
