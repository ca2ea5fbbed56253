/*
 * Pairs four named states with fixed integer codes, zero to three.
 */
package com.beldatec.dni

enum class NFCStateEnum(val state: Int) {
    OK(0),
    DELETED(1),
    MOVED(2),
    EXPIRED(3)
}
