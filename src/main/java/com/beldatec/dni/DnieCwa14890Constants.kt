package com.beldatec.dni

/**
 * Data of the DNIe secure channel set-up (the terminal's certificate chain and the EAC
 * security-token operation). Hidden material that this copy does not hold: empty.
 */
class DnieCwa14890Constants {
    companion object {
        /**
         * Static fields for Java. Every caller shares these same mutable arrays.
         */
        @JvmField val SECURE_CHANNEL_DATA: ByteArray = byteArrayOf()
        @JvmField val ST_PSO_DATA: ByteArray = byteArrayOf()
    }
}
