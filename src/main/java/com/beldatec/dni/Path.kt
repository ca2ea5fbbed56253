package com.beldatec.dni

import org.bouncycastle.util.encoders.Hex

/** PKCS#15 Path: the file path of an object on the card (hex, e.g. "3F0050157001"). */
class Path : Sequence(arrayOf(OctectString::class.java)) {
    val path: String
        get() = Hex.toHexString((getTypeAttributes(0) as OctectString).octectStringByteValue).uppercase()
}
