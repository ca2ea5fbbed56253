/*
 * Declares a top-level crash() whose body is empty, so calling it has no effect.
 */
package com.beldatec.dniwallet

fun crash() {
}
