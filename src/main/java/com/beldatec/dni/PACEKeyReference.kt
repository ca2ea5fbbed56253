package com.beldatec.dni

/**
 * Indicates valid PACE key references which shall be used to compute a shared secret.
 */
enum class PACEKeyReference(val value: Int) {
    /**
     * Machine-Readable Zone
     */
    MRZ(0x01),

    /**
     * Card Access Number
     */
    CAN(0x02),

    /**
     * PIN
     */
    PIN(0x03),

    /**
     * PIN Unlocking Key
     */
    CUK(0x04);

    companion object {
        /**
         * Creates a [PACEKeyReference] from its numeric representation.
         *
         * @param value The numeric representation
         * @return A [PACEKeyReference]
         * @throws IllegalArgumentException If the given value is no valid [PACEKeyReference].
         */
        @JvmStatic
        fun fromValue(value: Int): PACEKeyReference {
            // Only 1 to 4 are valid, for example fromValue(2) returns CAN. Any other value,
            // including 0, throws.
            return entries.find { it.value == value } ?: throw IllegalArgumentException("Invalid PACE key reference: $value")
        }
    }
}
