/*
 * Finds the first CA whose match patterns all occur in an issuer string. A null pattern list never
 * matches, and an empty one matches any issuer.
 */
package com.beldatec.dniwallet

data class InfoCA(val  items: List<CertCA>) {
    fun matchIssuer(issuer: String): CertCA? =
        items.firstOrNull { ca ->
            ca.matches?.all { pattern -> issuer.contains(pattern) } == true
        }
}
