package com.beldatec.dni

/**
 * GetChallenge sends no data and sets Lc to 8.
 */
class GetChallenge : ApduBuilder(0x84, 0, 0, "GetChallenge") {
    init {
        setLc(8)
    }

    override fun checkErrors() {}

    override fun getData(): ByteArray? {
        return null
    }
}
