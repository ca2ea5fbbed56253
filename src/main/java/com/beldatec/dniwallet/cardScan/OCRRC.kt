/*
 * Turns one ML Kit text result into candidate ID-card fields and adds them to a tally that
 * outlives the call. update tries its detectors on each recognized line in a fixed priority and
 * collects card-face dates on the side. It then hands the MRZ lines it gathered to mrzParse, whose
 * last element is a bitmask of passed checks that decides which MRZ fields are counted. ocro holds
 * only the current frame's lines, while ocr keeps counts from every frame, and each call returns
 * ocr's current best values.
 */
package com.beldatec.dniwallet.cardScan

import android.graphics.Rect

import com.google.mlkit.vision.text.Text

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class OCRRC {
    private val TAG = "OCRRC"
    /**
     * Only the current frame's lines: update clears it before refilling, so btok always searches
     * the last frame passed to update.
     */
    val ocro: MutableList<Text.Line> = mutableListOf()
    /**
     * update never clears this tally, so counts grow over every frame.
     */
    var ocr = OCR()

    fun btok(tokens: String):Array<Int> {
        val tokensa = tokens.split(",").toTypedArray()
        var tk:Array<Int> = Array<Int>(tokensa.size,{-1})
        var k:Int

        for (i in ocro.indices) {
            val e = ocro[i]
            val text = e.text

            k = 0
            for (token in tokensa) {
                if (text.indexOf(token)!=-1) {
                    tk[k] = i
                }
                k++
            }
        }

        return tk
    }

    fun clear() {
        ocro.clear()
    }

    fun logSeems(tag:String = TAG,s:String,rect: Rect?) {
        var log:String = s
        while (log.length<80) {
            log += " "
        }
    }

    /**
     * Counts entries other than -1, i.e. how many tokens btok found; [-1, 4, 7] gives 2.
     */
    fun mcth(tk:IntArray):Int {
        return tk.fold(0,{r,x-> if (x==-1) r else r+1})
    }

    fun setLang(lang:Int, mode:Int, option:Int) {
    }

    fun update(text:Text): List<OCRM> {
        clear()

        val cardDate: MutableList<CDT> = mutableListOf()

        val sDNI = mutableListOf<String>()
        val sMRZ = mutableListOf<String>()
        var idoc:String?

        for (e:Text.TextBlock in text.textBlocks) {
            for (l:Text.Line in e.lines) {
                ocro.add(l)

                val ltext = l.text
                val lbounds = l.boundingBox

                // All four detectors run before the branches are chosen, so addDate appends to
                // cardDate even when an earlier branch claims the line.
                idoc = seemsDNI(ltext)
                val dateFound = addDate(cardDate,ltext,lbounds)
                val team = seemsTeam(ltext)
                val mrzLine = seemsMRZ(ltext)

                // The branches are exclusive and ordered: a line passing the exact DNI check is
                // never tried as CAN, sex or MRZ.
                if (isDNI(ltext)) {
                    logSeems(TAG,"$ltext seems DNI perfect", lbounds)
                    ocr.incValue(NFCKey.DNINUM,ltext)
                    sDNI.add("DNI=" + ltext)
                } else
                if (idoc!=null) {
                    logSeems(TAG,"$ltext seems DNI -> $idoc", lbounds)
                    ocr.incValue(NFCKey.DNINUM,idoc)
                    sDNI.add("DNI=" + idoc)
                } else
                if (isCAN(ltext)) {
                    logSeems(TAG,"$ltext seems CAN", lbounds)
                    ocr.incValue(NFCKey.CAN,ltext)
                    sDNI.add("CAN=" + ltext)
                } else
                if (seemsSex(ltext)) {
                    logSeems(TAG,"$ltext seems SEX", lbounds)
                    ocr.incValue(NFCKey.SEX,ltext)
                    sDNI.add("SEX=" + ltext)
                } else
                if (seemsIDESP(ltext)) {
                    logSeems(TAG,"$ltext seems IDESP", lbounds)
                    ocr.incValue(NFCKey.IDESP,ltext)
                    sDNI.add("IDESP=" + ltext)
                } else
                if (team!=null) {
                    logSeems(TAG,"$ltext seems TEAM -> $team", lbounds)
                    ocr.incValue(NFCKey.TEAM,team)
                    sDNI.add("TEAM=" + team)
                } else
                if (mrzLine!=null) {
                    logSeems(TAG,"$ltext seems MRZ -> $mrzLine", lbounds)
                    sMRZ.add(mrzLine)
                } else
                if (dateFound==false) {
                    logSeems(TAG,"Line: "+ltext, lbounds)
                }


            }
        }

        // Only the three known MRZ layouts produce a list of 19 entries, with the check bitmask at
        // index 18, so shorter lists are skipped.
        val mrz = mrzParse(sMRZ)
        if ((mrz != null) && (mrz.size > 18)) {
                val fil = mrz[18]
                try {
                    var iFil = fil.toInt()
                    // Bits are 1 document number, 2 birth date, 4 expiry, 8 personal data and 16
                    // composite; 31 means every check passed, which is required before names, sex,
                    // nationality and issuer are counted.
                    if (iFil==31) {
                        ocr.incValue(NFCKey.ISSUEA, mrz[2])
                        ocr.incValue(NFCKey.SEX, mrz[9])
                        ocr.incValue(NFCKey.NATION, mrz[12])
                        ocr.incValue(NFCKey.NAME, mrz[15])
                        ocr.incValue(NFCKey.APEL1, mrz[16])
                        ocr.incValue(NFCKey.APEL2, mrz[17])
                    }
                    if ((iFil and 1)==1) {
                        ocr.incValue(NFCKey.IDESP, mrz[3])
                    }
                    if ((iFil and 2)==2) {
                        // MRZ dates come as yyMMdd and are rewritten as dd MM yyyy, the form used
                        // for the card-face dates below, so both sources add to one tally entry.
                        val n = issuedShortToLong(mrz[7],"yyMMdd")
                        if (n!=null)
                            ocr.incValue(NFCKey.BIRTH, n)
                    }
                    if ((iFil and 4)==4) {
                        val n = issuedShortToLong(mrz[10],"yyMMdd")
                        if (n!=null)
                            ocr.incValue(NFCKey.VALID, n)
                    }
                    if ((iFil and 8)==8) {
                        ocr.incValue(NFCKey.DNINUM, mrz[5])
                    }
                } catch (e:NumberFormatException) {
                }
        }


        var sz = cardDate.size
        // Face dates are formatted with the same dd MM yyyy pattern as the MRZ dates above.
        val fmt = SimpleDateFormat("dd MM yyyy", Locale.getDefault())
        // Two dates are read as birth then validity, three as birth, issue and validity; labelIndex -1
        // accepts any position, otherwise it must match the slot. Other counts add nothing.
        if (sz == 2) {
            val d0 = cardDate[0]
            val d1 = cardDate[1]
            if (((d0.labelIndex == -1) || (d0.labelIndex == 0)) &&
                ((d1.labelIndex == -1) || (d1.labelIndex == 1)))
            {
                logSeems("CARD_DETECT","${fmt.format(d0.date)} DATE[BIRTH] (${d0.text} sameline=${d0.inText} ${d0.labelIndex})", d0.box)
                logSeems("CARD_DETECT","${fmt.format(d1.date)} DATE[VALID] (${d1.text} sameline=${d1.inText} ${d1.labelIndex})", d1.box)
                ocr.incValue(NFCKey.BIRTH, fmt.format(d0.date))
                ocr.incValue(NFCKey.VALID, fmt.format(d1.date))
            }
        }
        if (sz == 3) {
            val d0 = cardDate[0]
            val d1 = cardDate[1]
            val d2 = cardDate[2]
            if (    ((d0.labelIndex == -1) || (d0.labelIndex == 0)) &&
                ((d1.labelIndex == -1) || (d1.labelIndex == 1)) &&
                ((d2.labelIndex == -1) || (d2.labelIndex == 2)))
            {
                logSeems("CARD_DETECT","${fmt.format(d0.date)} DATE[BIRTH] (${d0.text} sameline=${d0.inText} ${d0.labelIndex})", d0.box)
                logSeems("CARD_DETECT","${fmt.format(d1.date)} DATE[ISSUE] (${d1.text} sameline=${d1.inText} ${d1.labelIndex})", d1.box)
                logSeems("CARD_DETECT","${fmt.format(d2.date)} DATE[VALID] (${d2.text} sameline=${d2.inText} ${d2.labelIndex})", d2.box)
                ocr.incValue(NFCKey.BIRTH, fmt.format(d0.date))
                ocr.incValue(NFCKey.ISSUED, fmt.format(d1.date))
                ocr.incValue(NFCKey.VALID, fmt.format(d2.date))
            }
        }
        return ocr.bestValues()
    }

}

/**
 * Appends each date found in text to l and returns whether any was added. A leading "3. ", "4a."
 * or "4b." sets labelIndex to 0, 1 or 2 and is cut off; the rest is first tried as one whole date
 * (inText false), else every dd-MM-yyyy or dd MM yyyy run inside it is added with inText true.
 * After "4a." the following space stays, so the string is 11 characters long, the whole-date test
 * fails and the regex path finds the date.
 */
fun addDate(l: MutableList<CDT>, text: String, rect: Rect?): Boolean {
    var s = text
    val seval = arrayOf("3. ", "4a.", "4b.")
    var seq = -1
    for (i in 0..2) if (text.length > 3 && text.indexOf(seval[i]) == 0) {
        seq = i
        s = text.substring(3, text.length)
        break
    }
    var d = seemsDate(s)
    // MutableList.add returns true here, so a whole-line date reports true.
    if (d != null) return l.add(CDT(text, d, rect, false, seq))
    var ret = false
    val rgx = Regex("""\d{2}(\s|-)\d{2}(\s|-)\d{4}""")
    for (m in rgx.findAll(s)) {
        d = seemsDate(m.value.replace("-", " "))
        if (d != null) if (l.add(CDT(text, d, rect, true, seq))) ret = true
    }
    return ret
}

fun containES(s: String): Boolean {
    return s.indexOf("ESPANA") != -1 ||
            s.indexOf("ESPAÑA") != -1 ||
            s.indexOf("DOCUMENTO NACIONAL") != -1
}

/* Validation Rules */

fun isAlphaUpper(s: String): Boolean = isChars(s, 'A', 'Z')
fun isCAN(text: String): Boolean = if (text.length != 6) false else isNumeric(text)
fun isChars(s: String, charMin: Char, charMax: Char): Boolean {
    for (ch in s) if (ch < charMin || ch > charMax) return false
    return true
}
/**
 * Nine characters whose last one equals the check letter that letraDNI computes from the first
 * eight.
 */
fun isDNI(s: String): Boolean {
    if (s.length != 9) return false
    val l = letraDNI(s.substring(0, 8))
    return l != null && l == s[8]
}
fun isNumeric(s: String): Boolean = isChars(s, '0', '9')
fun isUppercased(s: String): Boolean {
    val upper = s.uppercase(Locale.ROOT)
    return s == upper
}
fun issuedShortToLong(issuedShort: String, fmt: String = "ddMMyy"): String? {
    val date = seemsDate(issuedShort, fmt) ?: return null
    val df: DateFormat = SimpleDateFormat("dd MM yyyy", Locale.US)
    return df.format(date)
}
/**
 * Maps X, Y and Z to 0, 1 and 2, then uses the number modulo 23 as an index into the 23-letter
 * table: 00000023 leaves 0 and gives T. Any other non-digit throws and yields null, as does a
 * negative number.
 */
fun letraDNI(s: String): Char? {
    try {
        if (s.length == 8) {
            var dni = s.replace('X', '0').replace('Y', '1').replace('Z', '2')
            dni = dni.substring(0, 8)
            val resto = dni.toInt() % 23
            if (resto >= 0) return "TRWAGMYFPDXBNJZSQVHLCKET"[resto]
        }
    }
    catch (e: NumberFormatException) {
        // Not a number: there is no letter
    }
    return null
}
fun mrzDNIVersion(s: String): Int {
    val index = s.indexOf("IDESP", 0)
    if (s.length >= 6 && index == 0)  {
        return when (s[5])  {
            'A' -> 2
            'B' -> 3
            'C' -> 4
            else -> -1
        }
    }
    return -1
}

/**
 * Rebuilds a two- or three-line MRZ from OCR lines and returns index 0 as the joined MRZ, then the
 * fields, then the decimal bitmask of passed checks. Returns null when the line count, first
 * character or line lengths don't fit. l is changed in place by padding, trimming and possibly
 * removing its first line.
 */
fun mrzParse(l: MutableList<String>): List<String>? {
    var lines = l.size
    if (lines < 2 || lines > 4) return null
    var len = when (l[0][0]) {
        'I' -> 30
        'P' -> 44
        'V' -> 44
        '<' -> -1 // It has been split by scanner cropping lines
        else -> 36
    }

    // With 4 lines the first one may hold a single character that belongs at the end of the second line
    var frames1 = ""
    if (len == -1 && lines == 4) {
        val last = l.removeAt(0)
        lines--
        len = when (l[0][0]) {
            'I' -> 30
            'P' -> 44
            'V' -> 44
            '<' -> -1
            else -> 36
        }
        if (len == -1) return null
        // The dropped line may keep just one non-filler character, otherwise the input is
        // rejected.
        frames1 = last.replace("<", "")
        if (frames1.length != 1) return null
    }
    if (len == -1) return null

    // 1. Normalize format and concat
    var mrz0 = ""
    for (i in 0 until lines) {
        // Short lines are padded with '<', while long ones only lose trailing fillers, so a line
        // still longer than len makes the lengths below differ.
        while (l[i].length < len) l[i] += "<"

        while (l[i].length > len && l[i].last() == '<') l[i] = l[i].substring(0, l[i].length-1)
        // Put back the character split off into the extra line
        if (i == 1 && l[i][len-1] == '<' && frames1.length == 1) l[i] = l[i].substring(0, l[i].length - 1) + frames1
    }
    for (i in 0 until lines) {
        // Every line must match the first one's length; the joined length (72, 88 or 90) then
        // selects the layout.
        if (l[i].length != l[0].length) return null
        mrz0 += l[i]
    }
    val mrz = mrz0
    // 2. Parse fields by type
    val li = mutableListOf<String>()
    li.add(mrz) // Data 0
    var comp = ""
    var code = ""
    var i = -1

    fun trimFillers(text: String): String {
        var txt = text
        while (txt.isNotEmpty() && txt[txt.length-1] == '<') txt = txt.substring(0, txt.length-1)
        return txt
    }

    // Appends the field [i1, i2] of the MRZ; the cleanup depends on the position it takes in the list
    fun ms(i1: Int, i2: Int = i1) {
        var text = if (i1 >= 0 && i1 < mrz.length && i2 >= 0 && i2 < mrz.length) mrz.substring(i1, i2 + 1) else ""
        val n = li.size
        // List positions 3 and 5 hold the document and personal numbers and lose trailing fillers;
        // positions 4, 8, 11 and 13 are check digits and 7 and 10 dates, where letters OCR
        // confuses with digits are mapped back.
        if (n == 3 || n == 5) text = trimFillers(text)
        li.add(if (n == 4 || n == 13 || n == 7 || n == 8 || n == 10 || n == 11) replaceLetters(text) else text)
    }

    // Adds the raw field, then given names, first surname and remaining surnames;
    // "AAA<BBB<<CCC<DDD<<<" gives "CCC DDD", "AAA" and "BBB". Segments after a second "<<" are
    // ignored.
    fun addNames(i1: Int, i2: Int) {
        val data7 = if (i1 >= 0 && i1 < mrz.length && i2 >= 0 && i2 < mrz.length) mrz.substring(i1, i2 + 1) else ""
        li.add(data7) // Raw names field

        val divided = trimFillers(data7).split("<<")
        val namesNop: String = if (divided.size > 1) divided[1].replace('<', ' ') else ""
        val surnamesNop: String = if (divided.isNotEmpty()) divided[0].replace('<', ' ') else ""

        val spaceSplit = surnamesNop.split(" ")
        val surname1ok = if (spaceSplit.isNotEmpty()) spaceSplit[0]
        else ""
        val surname2ok= if (spaceSplit.size > 1)
            spaceSplit.toMutableList().run {
                this.removeAt(0)
                this.joinToString(" ")
            }
        else ""

        li.add(namesNop) // Names
        li.add(surname1ok) // First surname
        li.add(surname2ok) // Remaining surnames
    }

    // smrz is the check: empty passes, a filler fails, "D" requires sval to hold a DNI, which then
    // replaces li[i] and leads comp. Otherwise each character is weighted 7, 3, 1 in turn (digits
    // as themselves, A to Z as 10 to 35, '<' as 0), and the sum's last digit must equal smrz; "12"
    // gives 7*1+3*2=13, so the check is 3.
    fun isValueValid(i: Int, sval: String, smrz: String): Boolean {
        if (i >= li.size) return false
        if (smrz == "") return true
        if (smrz == "<") return false
        if (smrz == "D") { // DNI in BACK
            val sval2 = seemsDNI(sval) ?: return false
            if (i != -1) li[i] = sval2 // force replace
            comp = li[i] + comp.substring(9, comp.length)
            return true
        }
        if (!isNumeric(smrz)) return false
        val w = arrayOf(7, 3, 1)
        var s = 0
        var j = 0
        for (c in sval) {
            var v: Int
            v = if (isNumeric(c.toString()))
                c.digitToInt()
            else if (isAlphaUpper(c.toString()))
                c - 'A' + 10
            else if (c == '<')
                0
            else
                return false
            s += w[j++ % 3] * v
        }
        return s % 10 == smrz.toInt()
    }

    // Without sval the field li[i] is checked against the next element; with sval its last
    // character is the check. A failure blanks li[i] so that field is not counted.
    fun isValueValidLog(label: String, i: Int, sval: String = ""): Boolean {
        var sval = sval
        var smrz = ""
        if (sval == "") {
            if (i >= li.size-1) return false
            sval = li[i]
            smrz = li[i + 1]
        }
        else {
            smrz = sval.substring(sval.length - 1, sval.length)
            sval = sval.substring(0, sval.length - 1)
        }
        val v = isValueValid(i, sval, smrz)
        if (!v && i != -1) li[i] = "" // It will look for another value
        return v
    }

    // The three layouts fill positions 1 to 17 in one order: code, issuer, document number and
    // check, optional data and check, birth date and check, sex, expiry and check, nationality,
    // composite check, then the four name entries. i records the layout for the composite check.
    when (mrz.length) {
        72 -> { // Two lines of 36 characters
            if (lines != 2) return null
            val isVis = l[0][0] == 'V'

            comp = l[0].substring(28, if (isVis) 36 else 35)
            i = 2
            ms(0, 1)           // Data 1
            ms(2, 4)            // Data 2
            ms(36, 44)          // Data 3
            ms(45)            // Data 4
            ms(64, 70)      // Data 5
            li.add("D")         // Data 6

            ms(49, 54)          // Data 7
            ms( 55)            // Data 8
            ms( 56)              // Data 9
            ms( 57, 62)         // Data 10
            ms(63)        // Data 11
            ms(46, 48)          // Data 12
            ms(71)        // Data 13

            addNames(5, 35)
        }
        88 -> { // Two lines of 44 characters: passport or visa
            if (lines != 2) return null

            val isVis = l[0][0] == 'V'
            ms(0, 1)           // Data 1
            ms( 2, 4)          // Data 2

            if (isVis) {
                ms( 44, 54)        // Data 3
                li.add("") // Data 4
            }
            else {
                ms( 44, 52)        // Data 3
                ms( 53)     // Data 4
                // For passports comp is the personal-number field together with its check digit,
                // reused in the composite string.
                comp = mrz.substring(72, 87)
            }

            ms( 72, 85)      // Data 5
            ms(86)            // Data 6
            ms( 57, 62)              // Data 7
            ms( 63)              // Data 8
            ms( 64)         // Data 9
            ms( 65, 70)         // Data 10
            ms( 71)        // Data 11

            ms( 54, 56)          // Data 12
            if (isVis) {
                li.add("") // Data 13
            }
            else {
                ms( 87)            // Data 13
            }

            addNames(5, 43)                     // Data 14
            i = 3
        }
        90 -> { // Three lines of 30 characters
            if (lines != 3) return null
            i = 1
            // comp and code are the optional-data runs of the first and second lines; joined
            // without fillers they form position 5, which is checked as a DNI.
            comp = mrz.substring(15, 30)
            code = mrz.substring(48, 59)

            ms( 0, 1)           // Data 1
            ms( 2, 4)                   // Data 2
            ms( 5, 13)                  // Data 3
            ms( 14)            // Data 4
            li.add((comp + code).replace("<", ""))
            li.add("D")
            ms( 30 ,35)          // Data 7
            ms( 36)
            ms( 37)      // Data 9
            ms( 38 , 43)           // Data 10
            ms( 44)
            ms( 45, 47)                               // Data 12
            ms( 59)

            addNames(60, mrz.length-1) // Data 14
        }
    }
    // Common OCR misreads of the sex field
    if (li.size > 9) {
        if (li[9] == "N") li[9] = "M"
        if (li[9] == "P") li[9] = "F"
    }


    // 3. Apply Validation Rules
    var reg = 0
    // Each passed check adds one bit, and each failed one also blanks its field.
    if(isValueValidLog("dn", 3)) reg += 1
    if(isValueValidLog("dob", 7)) reg += 2
    if(isValueValidLog("doe", 10)) reg += 4
    if(isValueValidLog("pn",5)) reg += 8

    if (reg == 15) { // All validation rules passed
        var mrzCheck = ""
        if (i == 1  && li.size > 13) {
            // Three-line composite: document number, its check, first-line optional data, birth
            // date and check, expiry and check, second-line optional data, and the composite check
            // last so it is split off as the check character.
            mrzCheck = mrz.substring(5, 14) + li[4] + comp + li[7] + li[8] + li[10] + li[11] + code + li[13]
        }
        else if (i == 3 && li.size > 11) {
            if(li[1] == "PC") li[1] = "P<"
            // Two-line passport composite: document number, its check, birth date and check,
            // expiry and check, personal number with its check, then the composite check.
            mrzCheck =  mrz.substring(44, 53) + li[4] + li[7] + li[8] + li[10] + li[11] + comp + li[13]
        }
        if (isValueValidLog("comp", -1, mrzCheck)) reg += 16
    }
    // Appended last, so for the known layouts the bitmask lands at index 18.
    li.add(reg.toString())
    return li
}

fun passportDNI(s: String): String {
    return if (s[0] == 'A' && s.substring(s.length-2, s.length) == "00") {
        // A DNI number stored as a passport number: drop the "A" and the trailing "00", then append the letter
        val v = s.substring(1, s.length-2)
        val l = letraDNI(v) ?: ""
        v + l
    } else s
}

fun replaceDigits(s: String): String {
    return s
        .replace("0", "O")
        .replace("1", "I")
        .replace("2", "Z")
        .replace("8", "B")
}

/**
 * Applied to dates and check digits, so a date read as "O1 02 2O20" parses as digits.
 */
fun replaceLetters(s: String): String =
    s
        .replace("O", "0")
        .replace("Q", "0")
        .replace("U", "0")
        .replace("D", "0")
        .replace("I", "1")
        .replace("Z", "2")
        .replace("B", "8")
        .replace("S", "5")

/**
 * The length must equal the pattern's length first, so "dd MM yyyy" needs exactly 10 characters;
 * SimpleDateFormat is lenient by default, so an out-of-range day rolls over instead of failing.
 */
fun seemsDate(s: String, fmt: String = "dd MM yyyy"): Date? {
    if (s.length != fmt.length) return null
    val s1 = replaceLetters(s)

    val df: DateFormat = SimpleDateFormat(fmt, Locale.US)
    return try {df.parse(s1)} catch (e: ParseException) {null}
}
/**
 * Tries each space-separated word with hyphens removed; a nine-character word whose ninth
 * character is the check letter of the first eight passes, with a trailing 8 taken as B.
 * "12345678-Z" returns "12345678Z", since 12345678 mod 23 is 14.
 */
fun seemsDNI(s: String): String? {
    val divided = s.split(" ")
    for (s0 in divided) {
        val doc = s0.replace("-", "")
        if (doc.length == 9) {
            val id = doc.substring(0, 8)
            if (letraDNI(id) == if (doc[8] == '8') 'B' else doc[8]  ) return id + if (doc[8] == '8') 'B' else doc[8]
        }
    }
    return null
}
fun seemsIDESP(s: String): Boolean {
    if (s.length != 9) return false
    return isAlphaUpper(s.substring(0, 3)) && isNumeric(s.substring(3, s.length))
}
/**
 * Any all-uppercase line holding a '<' qualifies; spaces are dropped and look-alike glyphs become
 * '<', with « counting as two fillers.
 */
fun seemsMRZ(s: String): String? {
    if (isUppercased(s) && s.indexOf("<") != -1)
        return s
            .replace(" ", "")
            .replace("‹", "<")
            .replace("≤", "<")
            .replace("*", "<")
            .replace("«", "<<")
    return null
}
fun seemsNIE(s: String): String? {
    var nie = s.replace("NIE:", "")

    if (isDNI(nie)) return nie

    return null
}
/**
 * After removing '-' and '/', needs nine characters and seven middle digits, summed with the 1st,
 * 3rd, 5th and 7th doubled and their digits added. A control digit first turns into the letter
 * with code digit+64, so 7 and G are equal. Prefixes F, J, K, N, P, Q, R, S, U, V and W need the
 * character with code 74 minus the sum's last digit: a last digit of 3 needs G. A to H, L and M
 * accept the digit 10 minus that last digit, with 10 as 0, or its letter from "JABCDEFGHI". Any
 * other prefix must be a valid DNI.
 */
fun seemsNIF(s: String): Boolean {
    var doc = s.replace("""[-/]""".toRegex(), "")
    if (doc.length == 9) {
        val firstLetter = doc[0]
        val num = doc.substring(1, doc.length-1)
        var z = doc[doc.length-1]

        var suma = 0
        var mul = 0
        for (n0 in num) {
            var n = n0.toString().toIntOrNull() ?: return false
            if (mul++ % 2 == 0) {
                n *= 2
                if (n > 9) n = n % 10 + n / 10
            }
            suma += n
        }
        val modulo10 = suma % 10
        var resto = 10 - modulo10
        z = (z.toString().toIntOrNull()?.plus( 64 )?.toChar()) ?: z
        if ("FJKNPQRSUVW".contains(firstLetter)) {
            val cc = (74 - modulo10).toChar()
            if (cc != z) return false // Falla el validador
        }
        else if ("ABCDEFGHLM".contains(firstLetter)) {
            if (resto == 10) resto = 0
            val cc = "JABCDEFGHI"[resto]
            // For these prefixes the control may be the digit resto or its letter, J for 0.
            if (doc[doc.length-1] != (resto + 48).toChar() && cc != doc[doc.length-1]) return false
        }
        else return isDNI(doc) // DNI
        return true
    }
    return false
}
/**
 * True for an uppercase line with exactly one '/', written as " / " with text before it, as in
 * "AAA / BBB".
 */
fun seemsParents(s: String): Boolean {
    val i = s.indexOf("/ ")
    return if (isUppercased(s) && i >= 1 && s[i-1] == ' ' && s.substring(0, i).indexOf("/") == -1 &&
        s.substring(i+2, s.length).indexOf("/") == -1) true else false
}
fun seemsResidence(s: String): Boolean {
    if (s.length != 9) return false
    return s[0] == 'E' && isNumeric(s.substring(1, 9))
}
fun seemsSex(s: String): Boolean {
    return s == "F" || s == "M"
}
/**
 * Takes a bare nine-character code or one prefixed "DGP-"; verifyTeam9 decides and may return a
 * normalized form.
 */
fun seemsTeam(s: String): String? {
    if (s.length == 9) {
        return verifyTeam9(s)
    }
    else if (s.length == 13) {
        val header = s.substring(0, 4)
        if (header != "DGP-") return null
        return verifyTeam9(s.substring(4, s.length))
    }
    return null
}
/**
 * The eighth character must be D or P and the last a digit. The first two must read as a number no
 * greater than 52; if they aren't digits, each must be O or 0, which counts as 0. Characters 3 to
 * 7 must be digits or capitals, with at least three digits unless that number is 0. A P code gets
 * "DGP-" in front, and a 0 year becomes "00": "OO123ABD4" returns "00123ABD4".
 */
fun verifyTeam9(s: String): String? {
    if (s.length != 9) return null
    val typeLetter = s[s.length-2]
    if (typeLetter != 'D' && typeLetter != 'P') return null
    val year = try {
            s.substring(0, 2).toInt()
        } catch (e: NumberFormatException) {
            if (s[0] != 'O' && s[0] != '0') return null
            if (s[1] != 'O' && s[1] != '0') return null
            0
        }
    if (year > 52) return null

    var digitos = 0 // al menos 3 dígitos si el año no es 0
    for (i in 2..<s.length-2) {
        val ch = s.substring(i, i+1)
        if (isNumeric(ch)) digitos++
        else if (!isAlphaUpper(ch)) return null
    }
    if (year != 0 && digitos < 3) return null
    if (!isNumeric(s.substring(s.length-1, s.length))) return null

    return "${if (typeLetter == 'P') "DGP-" else ""}${if (year == 0) "00"+s.substring(2, s.length) else s}"
}
