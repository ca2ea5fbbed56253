/*
 * Object flags type: a plain BitString with no added behavior.
 */
package com.beldatec.dni

class CommonObjectFlags : BitString()
