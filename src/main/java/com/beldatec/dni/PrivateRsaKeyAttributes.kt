package com.beldatec.dni

/** PKCS#15 PrivateRSAKeyAttributes: the key's path, then its modulus length (decoded with clazz). */
open class PrivateRsaKeyAttributes(clazz: Class<*>) : Sequence(arrayOf(Path::class.java, clazz)) {
    val path: String
        get() = (getTypeAttributes(0) as Path).path

    override fun toString(): String = path
}
