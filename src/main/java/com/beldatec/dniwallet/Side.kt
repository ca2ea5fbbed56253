/*
 * Enumerates two sides, front and back, as a closed set of values.
 */
package com.beldatec.dniwallet

enum class Side {
    FRONT,
    BACK
}
