package com.beldatec.dni

/** Policy handed to DNIeKeyManagerImpl; the key manager reads nothing from it yet. */
class KeyManagerPolicy
