package com.beldatec.dni

/**
 * PKCS#15 private key entry: common object attributes (label), common key attributes
 * (identifier), optional [0] common private key attributes (subject), then the [1] type
 * attributes decoded with typeAttributesClass (path).
 */
open class PrivateKeyObject(typeAttributesClass: Class<*>) : Sequence(
    arrayOf(
        CommonObjectAttributes::class.java,
        CommonCertificateAttributes::class.java,
        CommonPrivateKeyAttributesContextSpecific::class.java,
        typeAttributesClass,
    )
) {
    val commonObjectAttributes: CommonObjectAttributes
        get() = getTypeAttributes(0) as CommonObjectAttributes

    val keyIdentifier: String
        get() = getTypeAttributes(1).toString()

    val keyPath: String
        get() = ((getTypeAttributes(3) as ContextSpecific).decoderObject as PrivateRsaKeyAttributes).path
}
