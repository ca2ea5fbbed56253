package com.beldatec.dni

/**
 * Thrown to indicate that there has been a problem when manipulating SmartCard.
 * It takes a string giving an explanation of the error.
 */
open class DnieMrtdCardException
/**
 * Constructs a DnieMrtdCardException with the specified detailed message
 * @param msg the detailed message
 * @param cause the Throwable cause
 */
(msg: String, cause: Throwable) : CryptoCardException(msg, cause) {
    companion object {
        /**
         * Fixed so serialized instances stay compatible across builds.
         */
        private const val serialVersionUID: Long = 5935577997660561619
    }
}
