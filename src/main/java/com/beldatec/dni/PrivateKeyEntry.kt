/*
 * Exposes a decoded private key object's identifier, label and path through the PrKdf.KeyEntry
 * accessors, casting the decoded object on each call.
 */
package com.beldatec.dni

class PrivateKeyEntry : ContextSpecific(DniePrivateKeyObject::class.java), PrKdf.KeyEntry {
    override fun getKeyIdentifier(): String {
        return (decoderObject as PrivateKeyObject).keyIdentifier
    }

    override fun getKeyName(): String {
        return (decoderObject as PrivateKeyObject).commonObjectAttributes.label
    }

    override fun getKeyPath(): String {
        return (decoderObject as PrivateKeyObject).keyPath
    }
}
