/*
 * Open unchecked exception with no message or fields, so subclasses can extend it.
 */
package com.beldatec.dni

internal open class AuthenticationModeLockedException : RuntimeException() {

    companion object {
        private const val serialVersionUID = 2145610318258116584L
    }
}
