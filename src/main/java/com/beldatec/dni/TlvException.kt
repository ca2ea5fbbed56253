package com.beldatec.dni

class TlvException : Exception {

    constructor() :super()

    /**
     * Creates a new instance of `TlvException`.
     *
     * @param message the detailed message
     */
    constructor(message: String?) :super(message)

    /**
     * Creates a new instance of `TlvException`.
     *
     * @param message the detailed message
     * @param cause the cause
     */
    constructor(message: String?, cause: Throwable?) :super(message, cause)

    /**
     * Creates a new instance of `TlvException`.
     *
     * @param cause the cause
     */
    constructor(cause: Throwable?) :super(cause)

    companion object {
        private const val serialVersionUID = -295492295001355798L
    }
}
