/*
 * Holds one OCSP outcome, plus optional response bytes and an optional error.
 */
package com.beldatec.dniwallet

data class OcspResult @JvmOverloads constructor(val result: OcspDataResult, val data: ByteArray? = null, val error: Throwable? = null)
