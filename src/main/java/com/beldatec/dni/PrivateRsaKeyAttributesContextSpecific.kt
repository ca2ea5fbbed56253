package com.beldatec.dni

/** The [1] type attributes of a private RSA key entry. */
open class PrivateRsaKeyAttributesContextSpecific(clazz: Class<*>) : ContextSpecific(clazz)
