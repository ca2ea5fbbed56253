/*
 * Declares AccessFlags as a BitString subtype with no members of its own.
 */
package com.beldatec.dni

class AccessFlags : BitString()
