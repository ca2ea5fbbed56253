package com.beldatec.dni

/** The card rejected the secure messaging objects of a command (SW 6987 or 6988). */
class InvalidCryptographicChecksumException(message: String) : SecureMessagingException(message)
