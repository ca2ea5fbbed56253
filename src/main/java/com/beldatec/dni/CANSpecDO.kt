package com.beldatec.dni

/** A CAN that opened a card, as the reader's listener chooses to keep it. */
data class CANSpecDO(val canNumber: String)
