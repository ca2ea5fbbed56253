/*
 * Context-specific wrapper over PrivateRsaIntegerAttributes whose text form is its decoded
 * object's text.
 */
package com.beldatec.dni

class PrivateRsaKeyAttributesWrapper : PrivateRsaKeyAttributesContextSpecific(PrivateRsaIntegerAttributes::class.java) {
    override fun toString(): String {
        return decoderObject.toString()
    }
}
