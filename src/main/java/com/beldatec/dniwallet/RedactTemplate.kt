/*
 * Picks, for each redaction template, a comma-separated list of hidden field names and turns it
 * into a PrivacyBlock. hiddenCsv reads the list from RedactTemplateStore or, for the custom
 * template, from App's saved string. setRenderPrivacyBlock stores the result in
 * renderPrivacyBlock.
 */
package com.beldatec.dniwallet

import com.beldatec.dni.NFCTypeEnum

/** Predefined privacy rules: set which fields are **hidden** (never displayed). */
enum class RedactTemplate(val template: Int) {
    REDACT_NONE(0),
    REDACT_POLICE(1),
    REDACT_HOTEL(2),
    REDACT_FINANCIAL(3),
    REDACT_ONLY_MRZ(4),
    REDACT_CUSTOM(-1);

    fun asPrivacyBlock(nfcType: NFCTypeEnum?): PrivacyBlock {
        return privacyBlockFromHiddenCsv(hiddenCsv(nfcType))
    }

    fun hiddenCsv(nfcType: NFCTypeEnum?): String = when (this) {
        REDACT_NONE -> RedactTemplateStore.templateNone
        REDACT_POLICE -> RedactTemplateStore.templatePolice
        REDACT_HOTEL -> RedactTemplateStore.templateHotel
        REDACT_FINANCIAL -> RedactTemplateStore.templateFinancial
        REDACT_ONLY_MRZ -> RedactTemplateStore.templateOnlyMRZ
        // A null custom string becomes an empty list; surrounding spaces are trimmed.
        REDACT_CUSTOM -> App.redactCustomTemplate?.trim().orEmpty()
    }

    fun setRenderPrivacyBlock() {
        renderPrivacyBlock = asPrivacyBlock(App.nfcModel?.nfcType)
    }

    companion object {
        /**
         * Unknown codes fall back to REDACT_NONE, so fromTemplate(7) gives REDACT_NONE and
         * fromTemplate(-1) gives REDACT_CUSTOM.
         */
        fun fromTemplate(code: Int): RedactTemplate =
            entries.find { it.template == code } ?: REDACT_NONE
    }
}
