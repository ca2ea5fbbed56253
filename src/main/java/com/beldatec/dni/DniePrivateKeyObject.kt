/*
 * A PrivateKeyObject built with the PrivateRsaKeyAttributesWrapper class.
 */
package com.beldatec.dni

class DniePrivateKeyObject : PrivateKeyObject(PrivateRsaKeyAttributesWrapper::class.java)
