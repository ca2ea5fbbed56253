package com.beldatec.dni

/** PKCS#15 CommonObjectAttributes: the label (alias) of an object, then its flags. */
class CommonObjectAttributes : Sequence(arrayOf(Utf8String::class.java, CommonObjectFlags::class.java)) {
    /**
     * Only the first element is read. The flags at index 1 are left alone.
     */
    val label: String
        get() = getTypeAttributes(0).toString()
}
