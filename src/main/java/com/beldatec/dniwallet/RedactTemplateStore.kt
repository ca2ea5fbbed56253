package com.beldatec.dniwallet

/** Default CSV for predefined redaction templates. */
object RedactTemplateStore {
    /**
     * UNKNOWN is left out, so it never appears in any hidden CSV.
     */
    private val allPrivacyIdSet by lazy { PrivacyId.entries.filter { it != PrivacyId.UNKNOWN }.toSet() }

    /** Every field is visible: nothing is hidden. */
    var templateNone = hiddenCsvExceptVisible(allPrivacyIdSet)

    /**
     * Each template lists the visible fields; the stored CSV is everything else. These are vars,
     * so they can be replaced at run time.
     */
    var templatePolice = hiddenCsvExceptVisible(
        PrivacyId.DNI_NUM, PrivacyId.APEL1, PrivacyId.APEL2, PrivacyId.NAME, PrivacyId.ISSUED, PrivacyId.VALID
    )

    var templateHotel = hiddenCsvExceptVisible(
        PrivacyId.DNI_NUM,
        PrivacyId.APEL1, PrivacyId.APEL2, PrivacyId.NAME, PrivacyId.ISSUED, PrivacyId.VALID,
        PrivacyId.DOCNUM, PrivacyId.NATION, PrivacyId.SEX, PrivacyId.BIRTH
    )

    var templateFinancial = hiddenCsvExceptVisible(
        PrivacyId.DNI_NUM,
        PrivacyId.APEL1, PrivacyId.APEL2, PrivacyId.NAME, PrivacyId.ISSUED, PrivacyId.VALID,
        PrivacyId.DOCNUM, PrivacyId.NATION, PrivacyId.SEX, PrivacyId.BIRTH, PrivacyId.SIGNATURE
    )

    /** Only the fields that the MRZ holds stay visible. */
    var templateOnlyMRZ = hiddenCsvExceptVisible(
        PrivacyId.DNI_NUM,
        PrivacyId.APEL1, PrivacyId.APEL2, PrivacyId.NAME, PrivacyId.VALID,
        PrivacyId.DOCNUM, PrivacyId.NATION, PrivacyId.SEX, PrivacyId.BIRTH
    )

    /** Name of the field as written in the CSV: its wire name, which parseCsv reads back. */
    private fun privacyIdToName(id: PrivacyId): CharSequence = id.getName()

    /** Comma-separated names of all known fields that are not in [visibleIds]. */
    private fun hiddenCsvExceptVisible(visibleIds: Collection<PrivacyId>): String {
        // A set makes the membership test fast and ignores duplicate ids.
        val visible = visibleIds.toSet()
        // Output order follows PrivacyId declaration order, e.g. hiding APEL1 and NAME gives
        // "name,apel1".
        return allPrivacyIdSet
            .filter { it !in visible }
            .joinToString(",", transform = ::privacyIdToName)
    }

    private fun hiddenCsvExceptVisible(vararg visibleIds: PrivacyId): String =
        hiddenCsvExceptVisible(visibleIds.toList())
}
