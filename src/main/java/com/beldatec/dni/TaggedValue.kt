/*
 * Context-specific value for a given class; the nested variant uses Any.
 */
package com.beldatec.dni

open class TaggedValue(clazz: Class<*>) : ContextSpecific(clazz) {
    class AnyContextSpecific : ContextSpecific(Any::class.java)
}
