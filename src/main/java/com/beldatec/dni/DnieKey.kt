/*
 * Base for private keys held on the card. The companion factory picks the RSA or EC subclass from
 * the type of the matching public key. Every instance keeps the card key reference, reads its
 * alias, identifier and location from it, and signs by passing the message to that reference's
 * card through signInternal.
 */
package com.beldatec.dni

import java.security.Key
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import org.bouncycastle.jce.provider.BouncyCastleProvider

abstract class DnieKey(@JvmField protected var pkRef: DnieMrtdPrivateKeyReference) : Key {

    companion object {
        @JvmStatic
        fun getInstance(pkRef: DnieMrtdPrivateKeyReference, publicKey: PublicKey): DnieKey? {
            if (publicKey is RSAPublicKey) {
                return DnieRSAPrivateKey(pkRef, publicKey)
            }
            if (publicKey is ECPublicKey) {
                return DnieECPrivateKey(pkRef, publicKey)
            }
            if (publicKey.algorithm == X9ObjectIdentifiers.id_ecPublicKey.toString()) {
                return try {
                    val keyFactory = KeyFactory.getInstance("EC", BouncyCastleProvider())
                    val keySpec = X509EncodedKeySpec(publicKey.encoded)
                    DnieECPrivateKey(pkRef, keyFactory.generatePublic(keySpec) as ECPublicKey)
                } catch (ex: NoSuchAlgorithmException) {
                    null
                } catch (ex: InvalidKeySpecException) {
                    throw CryptoCardException("Unable to load privateKey", ex)
                }
            }
            return null
        }
    }

    /**
     * These read through to pkRef on every access, so changes to the reference show up here.
     */
    open val alias: String get() = pkRef.name
    open val id: String get() = pkRef.identifier
    open val path: Location get() = pkRef.location

    /**
     * The message is sent as given; DnieECDSASignatureSpi passes either a digest or raw data
     * depending on its algorithm.
     */
    open fun sign(message: ByteArray): ByteArray = pkRef.cryptoCard.signInternal(message, pkRef)

    override fun toString(): String = pkRef.name
}
