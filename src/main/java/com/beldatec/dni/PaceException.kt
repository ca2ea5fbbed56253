/*
 * Exception carrying a message, thrown here when a card public key is rejected.
 */
package com.beldatec.dni

class PaceException(message: String?) : Exception(message)
