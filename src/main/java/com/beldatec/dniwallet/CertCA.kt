package com.beldatec.dniwallet

/** A certification authority of the configuration's infoCA list: the texts its issuer name contains. */
data class CertCA(val matches: List<String>? = null)
