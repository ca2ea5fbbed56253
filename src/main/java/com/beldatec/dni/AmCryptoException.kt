/*
 * Exception built from a cause alone or from a message with an optional cause.
 */
package com.beldatec.dni

class AmCryptoException : Exception {
    constructor(cause: Throwable) : super(cause)

    constructor(message: String, e: Throwable? = null) : super(message, e)
}
