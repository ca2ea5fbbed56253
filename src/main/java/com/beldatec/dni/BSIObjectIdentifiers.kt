package com.beldatec.dni

import org.bouncycastle.asn1.ASN1ObjectIdentifier

/** BSI TR-03110 terminal roles (id-roles 0.4.0.127.0.7.3.1.2) named in a CHAT. */
object BSIObjectIdentifiers {
    private val id_roles = ASN1ObjectIdentifier("0.4.0.127.0.7.3.1.2")

    /**
     * The three roles are branches .1, .2 and .3 of id_roles, as named in a CHAT.
     */
    @JvmField val id_IS: ASN1ObjectIdentifier = id_roles.branch("1")
    @JvmField val id_AT: ASN1ObjectIdentifier = id_roles.branch("2")
    @JvmField val id_ST: ASN1ObjectIdentifier = id_roles.branch("3")
}
