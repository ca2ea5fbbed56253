/*
 * Exception for secure messaging failures, built from either a cause or a message.
 */
package com.beldatec.dni

open class SecureMessagingException : Exception {
    constructor(cause: Throwable) : super(cause)

    constructor(message: String) : super(message)

    companion object {
        private const val serialVersionUID = 8777014446414362735L
    }
}
