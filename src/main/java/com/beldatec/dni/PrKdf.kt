package com.beldatec.dni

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
        topLevelObjects().forEach { entry ->
            keys.add(
                if (taggedEntries) PrivateKeyEntry().also { it.derValue = entry }
                else DniePrivateKeyObject().also { it.derValue = entry }.let { key ->
                    object : KeyEntry {
                        override fun getKeyIdentifier() = key.keyIdentifier
                        override fun getKeyName() = key.commonObjectAttributes.label
                        override fun getKeyPath() = key.keyPath
                    }
                }
            )
        }
    }

    val keyCount: Int
        get() = keys.size

    fun getKeyIdentifier(index: Int): String = keys[index].getKeyIdentifier()

    fun getKeyName(index: Int): String = keys[index].getKeyName()

    fun getKeyPath(index: Int): String = keys[index].getKeyPath()
}
