/*
 * Prints the raw encoded RdnSequence value as an X.500 name through X500Principal.
 */
package com.beldatec.dni

import javax.security.auth.x500.X500Principal

class CommonPrivateKeyAttributes : SequenceOf(RdnSequence::class.java) {

    override fun toString(): String {
        val sequence = getRawDerValue()
        return X500Principal(sequence).toString()
    }
}
