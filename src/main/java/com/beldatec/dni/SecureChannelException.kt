package com.beldatec.dni

/** A secure channel with the card could not be opened or checked. */
class SecureChannelException(message: String, cause: Throwable? = null) : Exception(message, cause)
