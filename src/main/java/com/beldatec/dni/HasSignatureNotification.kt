package com.beldatec.dni

/** A card key that reports signing progress to the caller's notification, if any. */
interface HasSignatureNotification {
    val signatureNotification: SignatureNotification?
}
