package com.beldatec.dni

/** PACE failed with every CAN given: none of them is the card's. */
class InvalidCanException(message: String) : Exception(message)
