package com.beldatec.dni

import java.io.IOException

// Delegates to the card's own member accessor.
val DnieCard.apduConnection: SmartCardMRTDConnection
    get() = this.apduConnection


val DnieCard.challenge: ByteArray
    get() = this.challenge

@get:Throws(IOException::class)
val DnieCard.iccCertEncoded: ByteArray
    get() = this.iccCertEncoded
