package com.beldatec.dni

/** Digest algorithms of the card's signatures; NONE signs data that is already a digest. */
class Digest {
    /**
     * jcaName is a MessageDigest.getInstance name, or null only for NONE.
     */
    enum class Algorithm(val jcaName: String?) {
        NONE(null),
        SHA1("SHA-1"),
        SHA256("SHA-256"),
        SHA384("SHA-384"),
        SHA512("SHA-512"),
    }
}
