/*
 * Names three certificate kinds by integer code, each with a text fragment, and offers lookup from
 * a code back to its entry.
 */
package com.beldatec.dniwallet

public enum class DNICertType(public val value: Int) {
    AUTHENTICATION(0x7001),
    SIGNATURE(0x7002),
    ISSUER(0x7003);

    val textInCN: String
        get() = when (this) {
            AUTHENTICATION -> "(AUTENTICACI\u00d3N)"
            SIGNATURE -> "(FIRMA)"
            ISSUER -> "AC DNIE "
        }

    companion object {

        /**
         * Returns null when no entry has the code, for example 0x7004.
         */
        fun fromValue(value: Int): DNICertType? =
            DNICertType.values().find { it.value == value }
    }
}
