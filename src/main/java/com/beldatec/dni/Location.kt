package com.beldatec.dni

/**
 * A file path on the card from the hex of its file ids, four digits each: "50156004" is file
 * 6004 inside 5015. file is the first id, child the rest of the path.
 */
class Location(path: String) {
    val file: ByteArray = hex.hexToBuffer(path.substring(0, 4))
    val child: Location? = if (path.length > 4) Location(path.substring(4)) else null

    /** Id of the last file of the path. */
    val lastFilePath: ByteArray
        get() = child?.lastFilePath ?: file

    override fun toString(): String = hex.bytesToHex(file) + (child?.toString() ?: "")
}
