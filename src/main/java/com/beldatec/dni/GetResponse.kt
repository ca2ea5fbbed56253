package com.beldatec.dni

import android.util.Log

/**
 * Lc comes from the caller, normally the byte count the card reported as pending; no status word
 * is treated as an error.
 */
class GetResponse(lc: Int) : ApduBuilder(0xC0, 0, 0, "GetResponse") {
    init {
        setLc(lc)
        Log.i("Command.GetResponse", "starts")
    }

    override fun checkErrors() {}

    override fun getData(): ByteArray? {
        return null
    }
}
