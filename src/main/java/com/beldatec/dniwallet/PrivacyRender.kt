/*
 * Masks fields of a machine-readable zone according to a PrivacyBlock, overwriting hidden
 * characters with the '<' filler so every line keeps its length. maskMRZ identifies the layout
 * from line count and width, copies the lines to char arrays and masks fixed spans through
 * maskRange, while maskNameField rebuilds the name field one surname at a time. An id is shown if
 * it is in the block's mandatory or optional list. The CSV helpers build such blocks either from
 * ids to keep or from ids to hide.
 */
package com.beldatec.dniwallet

/**
 * maskMRZ's parameter of the same name shadows this, so masking reads only the block passed in.
 */
var renderPrivacyBlock: PrivacyBlock = PrivacyBlock()

fun maskMRZ(mrz: Array<String>, renderPrivacyBlock: PrivacyBlock): Array<String> {
    // Empty input is returned as the same array, unmasked, as is any unrecognized shape below.
    if (mrz.isEmpty()) return mrz
    val mandatory = renderPrivacyBlock.mandatory.toSet()
    val optional = renderPrivacyBlock.optional.toSet()
    fun clamp(value: Int, lo: Int, hi: Int) = maxOf(lo, minOf(value, hi))
    fun isAllowed(id: PrivacyId) = mandatory.contains(id) || optional.contains(id)

    // Accepted shapes are three lines of 30, two lines of 36 or two lines of 44 characters.
    val isTD1 = mrz.size == 3 && mrz.all { it.length == 30 }
    val isTD2 = mrz.size == 2 && mrz.all { it.length == 36 }
    val isTD3 = mrz.size == 2 && mrz.all { it.length == 44 }
    if (!isTD1 && !isTD2 && !isTD3) return mrz

    val chars = Array(mrz.size) { mrz[it].toCharArray() }

    // Positions are 1-based and inclusive, clamped to the line, so maskRange(1, 22, 28) blanks
    // indexes 21..27 of the second line.
    fun maskRange(lineIndex: Int, start: Int, end: Int) {
        if (lineIndex !in chars.indices) return
        if (chars[lineIndex].isEmpty()) return
        val s = clamp(start - 1, 0, chars[lineIndex].size - 1)
        val e = clamp(end - 1, 0, chars[lineIndex].size - 1)
        if (s > e) return
        for (i in s..e) {
            if (chars[lineIndex][i] != '<') chars[lineIndex][i] = '<'
        }
    }

    fun maskedPart(value: String, allowed: Boolean): String =
        if (allowed) value else "<".repeat(value.length)

    fun maskNameField(lineIndex: Int, start: Int, end: Int) {
        if (lineIndex !in chars.indices) return
        val s = clamp(start - 1, 0, chars[lineIndex].size - 1)
        val e = clamp(end - 1, 0, chars[lineIndex].size - 1)
        if (s > e) return

        // Example with APEL2 hidden: "GARCIA<LOPEZ<<JUAN<<<" gives apel1 "GARCIA", apel2 "LOPEZ"
        // and right "JUAN<<<", and becomes "GARCIA<<<<<<<<JUAN<<<", the same length.
        val nameSlice = String(chars[lineIndex], s, e - s + 1)
        val showApel1 = isAllowed(PrivacyId.APEL1)
        val showApel2 = isAllowed(PrivacyId.APEL2)
        val showName = isAllowed(PrivacyId.NAME)

        val parts = nameSlice.split("<<", limit = 2)
        val left = parts.getOrElse(0) { "" }
        val right = parts.getOrElse(1) { "" }

        // Only the first '<' splits the surnames, and any later filler stays in apel2.
        val separator = left.indexOf('<')
        val apel1 = if (separator >= 0) left.substring(0, separator) else left
        // null when the surname part has no separator at all
        val apel2: String? = if (separator >= 0) {
            if (separator + 1 <= left.lastIndex) left.substring(separator + 1) else ""
        } else {
            null
        }

        val masked = if (apel2 != null) {
            "${maskedPart(apel1, showApel1)}<${maskedPart(apel2, showApel2)}"
        } else {
            maskedPart(apel1, showApel1)
        }
        val maskedName = if (showName) right else "<".repeat(right.length)
        val finalValue = if (parts.size >= 2) "$masked<<$maskedName" else masked

        var normalized = finalValue
        val targetLength = nameSlice.length
        // Keeps the copy below at exactly e - s + 1 characters: short results are padded with '<'
        // and long ones are cut.
        if (normalized.length != targetLength) {
            normalized = if (normalized.length < targetLength) {
                normalized + "<".repeat(targetLength - normalized.length)
            } else {
                normalized.substring(0, targetLength)
            }
        }
        for (i in s..e) {
            chars[lineIndex][i] = normalized[i - s]
        }
    }

    // Two-line layouts put the name on the first line from position 6 and every other field on the
    // second. The final composite check digit is masked when any of DOCNUM, BIRTH, VALID or
    // DNI_NUM is hidden.
    if (isTD3) {
        maskNameField(0, 6, 44)
        if (!isAllowed(PrivacyId.DOCNUM)) maskRange(1, 1, 10)
        if (!isAllowed(PrivacyId.NATION)) maskRange(1, 11, 13)
        if (!isAllowed(PrivacyId.BIRTH)) maskRange(1, 14, 20)
        if (!isAllowed(PrivacyId.SEX)) maskRange(1, 21, 21)
        if (!isAllowed(PrivacyId.VALID)) maskRange(1, 22, 28)
        if (!isAllowed(PrivacyId.DNI_NUM)) maskRange(1, 29, 43)
        // composite check digit
        if (!isAllowed(PrivacyId.DOCNUM) || !isAllowed(PrivacyId.BIRTH) || !isAllowed(PrivacyId.VALID) || !isAllowed(PrivacyId.DNI_NUM)) maskRange(1, 44, 44)
    } else if (isTD2) {
        maskNameField(0, 6, 36)
        if (!isAllowed(PrivacyId.DOCNUM)) maskRange(1, 1, 10)
        if (!isAllowed(PrivacyId.NATION)) maskRange(1, 11, 13)
        if (!isAllowed(PrivacyId.BIRTH)) maskRange(1, 14, 20)
        if (!isAllowed(PrivacyId.SEX)) maskRange(1, 21, 21)
        if (!isAllowed(PrivacyId.VALID)) maskRange(1, 22, 28)
        if (!isAllowed(PrivacyId.DNI_NUM)) maskRange(1, 29, 35)
        // composite check digit
        if (!isAllowed(PrivacyId.DOCNUM) || !isAllowed(PrivacyId.BIRTH) || !isAllowed(PrivacyId.VALID) || !isAllowed(PrivacyId.DNI_NUM)) maskRange(1, 36, 36)
    } else {
        // In the three-line layout the numbers are on the first line, dates, sex and nationality
        // are on the second, and the name spans the whole third line.
        if (!isAllowed(PrivacyId.DOCNUM)) maskRange(0, 6, 15)
        if (!isAllowed(PrivacyId.DNI_NUM)) maskRange(0, 16, 30)
        if (!isAllowed(PrivacyId.BIRTH)) maskRange(1, 1, 7)
        if (!isAllowed(PrivacyId.SEX)) maskRange(1, 8, 8)
        if (!isAllowed(PrivacyId.VALID)) maskRange(1, 9, 15)
        if (!isAllowed(PrivacyId.NATION)) maskRange(1, 16, 18)
        if (!isAllowed(PrivacyId.DNI_NUM)) maskRange(1, 19, 29)
        // composite check digit
        if (!isAllowed(PrivacyId.DOCNUM) || !isAllowed(PrivacyId.BIRTH) || !isAllowed(PrivacyId.VALID) || !isAllowed(PrivacyId.DNI_NUM)) maskRange(1, 30, 30)
        maskNameField(2, 1, 30)
    }

    return Array(chars.size) { String(chars[it]) }
}

/**
 * A blank input yields an empty set, since split returns one empty token.
 */
fun parseCsv(csv: String): Set<PrivacyId> =
    csv.split(",")
        .mapNotNull { token ->
            val clean = token.trim()
            // Tokens are trimmed before lookup by wire name, whose case counts ("personalNumber");
            // blank tokens and UNKNOWN are dropped, and the set removes duplicates.
            if (clean.isEmpty()) null else PrivacyId.getIDFromName(clean)
        }
        .filter { it != PrivacyId.UNKNOWN }
        .toSet()

/**
 * csv goes as is to stringToMandatory on a new block, whereas privacyBlockFromHiddenCsv inverts
 * its list first.
 */
fun privacyBlockFrom(csv: String): PrivacyBlock {
    return PrivacyBlock().also { it.stringToMandatory(csv) }
}

fun privacyBlockFromHiddenCsv(hiddenCsv: String): PrivacyBlock {
    val hidden = parseCsv(hiddenCsv)
    // Every known id not named in hiddenCsv becomes mandatory, so an empty hiddenCsv shows all of
    // them.
    val mandatory = PrivacyId.values().filter { it != PrivacyId.UNKNOWN && !hidden.contains(it) }
    return PrivacyBlock().also {
        // Cleared first so the new block's initial mandatory entries don't stay. optional keeps
        // its initial contents.
        it.mandatory.clear()
        it.mandatory.addAll(mandatory)
        it.updatePhoto()
    }
}
