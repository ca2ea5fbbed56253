package com.beldatec.dni

/** A command could not be sent to the card or its answer could not be used. */
class ApduConnectionException(message: String, cause: Throwable? = null) : java.io.IOException(message, cause)
