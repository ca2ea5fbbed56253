package com.beldatec.dni

import org.bouncycastle.asn1.ASN1InputStream

/**
 * PKCS#15 private key directory (EF 6001 on the DNIe): one entry per key, with its name (label),
 * identifier and path. With taggedEntries each entry comes in a context-specific wrapper.
 */
class PrKdf(private val taggedEntries: Boolean) : DecoderObject() {
    interface KeyEntry {
        fun getKeyIdentifier(): String
        fun getKeyName(): String
        fun getKeyPath(): String
    }

    private val keys = ArrayList<KeyEntry>()

    override fun decodeValue() {
        keys.clear()
        ASN1InputStream(rawDerValue).use { input ->
            while (input.available() > 0) {
                // the file may end in zero padding
                input.mark(1)
                if (input.read() == 0) break
                input.reset()
                val entry = input.readObject() ?: break
                keys.add(
                    if (taggedEntries) PrivateKeyEntry().also { it.derValue = entry.encoded }
                    else DniePrivateKeyObject().also { it.derValue = entry.encoded }.let { key ->
                        object : KeyEntry {
                            override fun getKeyIdentifier() = key.keyIdentifier
                            override fun getKeyName() = key.commonObjectAttributes.label
                            override fun getKeyPath() = key.keyPath
                        }
                    }
                )
            }
        }
    }

    val keyCount: Int
        get() = keys.size

    fun getKeyIdentifier(index: Int): String = keys[index].getKeyIdentifier()

    fun getKeyName(index: Int): String = keys[index].getKeyName()

    fun getKeyPath(index: Int): String = keys[index].getKeyPath()
}
