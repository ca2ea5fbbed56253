/*
 * Tagged wrapper whose text form is that of its decoded CommonPrivateKeyAttributes.
 */
package com.beldatec.dni

class CommonPrivateKeyAttributesContextSpecific : TaggedValue(CommonPrivateKeyAttributes::class.java) {

    override fun toString(): String = decoderObject.toString()
}
