package com.beldatec.dniwallet

import kotlinx.coroutines.flow.MutableSharedFlow

/** Cards read by the scan, handed to the card list that collects them. */
object RootCardEvents {
    /**
     * There is no replay and no buffer, so a card emitted while nothing collects is dropped, and
     * emit waits for active collectors.
     */
    val events = MutableSharedFlow<RootCard>()
}
