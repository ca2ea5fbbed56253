/*
 * Unchecked card error; every constructor funnels into the message-and-cause one, either of which
 * may be null.
 */
package com.beldatec.dni

open class CryptoCardException : RuntimeException {
    constructor() : this(null, null)
    constructor(msg: String) : this(msg, null)
    constructor(msg: String?, cause: Throwable?) : super(msg, cause)
    constructor(cause: Throwable) : this(null, cause)
}
