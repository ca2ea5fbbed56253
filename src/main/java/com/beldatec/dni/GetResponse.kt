package com.beldatec.dni

import android.util.Log

/**
 * Le comes from the caller, normally the byte count the card reported as pending; no status word
 * is treated as an error.
 */
class GetResponse(le: Int) : ApduBuilder(0xC0, 0, 0, "GetResponse") {
    init {
        setLe(le)
        Log.i("Command.GetResponse", "starts")
    }

    override fun checkErrors() {}

    override fun getData(): ByteArray? {
        return null
    }
}
