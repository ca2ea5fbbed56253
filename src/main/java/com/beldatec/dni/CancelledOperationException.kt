package com.beldatec.dni

/** The user cancelled an operation that needed the card. */
class CancelledOperationException(message: String? = null) : Exception(message)
