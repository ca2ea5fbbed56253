package com.beldatec.dni

/** An ASN.1 structure read from the card could not be decoded. */
class Asn1Exception(message: String, cause: Throwable? = null) : Exception(message, cause)
