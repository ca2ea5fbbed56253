package com.beldatec.dni

/** The link with the card was lost during an operation. */
class IOCardException(message: String?, cause: Throwable? = null) : java.io.IOException(message, cause)
