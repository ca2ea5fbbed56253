/*
 * Accepts an OcspResult and does nothing with it.
 */
package com.beldatec.dniwallet

@Suppress( "UNUSED_PARAMETER", "unused" )
fun logOcspResult(ocspResult: OcspResult) {
}
