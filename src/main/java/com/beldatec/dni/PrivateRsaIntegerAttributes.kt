/*
 * Specializes PrivateRsaKeyAttributes with the DerInteger class and adds no members.
 */
package com.beldatec.dni

open class PrivateRsaIntegerAttributes : PrivateRsaKeyAttributes(DerInteger::class.java)
