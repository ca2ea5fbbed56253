package com.beldatec.dni

/** PKCS#15 Identifier: an OCTET STRING that ties a key to its certificates. */
class Identifier : OctectString()
