package com.beldatec.dni

/**
 * GetChallenge sends no data and sets Le to 8.
 */
class GetChallenge : ApduBuilder(0x84, 0, 0, "GetChallenge") {
    init {
        setLe(8)
    }

    override fun checkErrors() {}

    override fun getData(): ByteArray? {
        return null
    }
}
