/*
 * Resolves string resources through App.instance and optionally formats them with the supplied
 * arguments.
 */
package com.beldatec.dniwallet

import androidx.annotation.StringRes

object Strings {
    fun get(@StringRes id: Int, vararg formatArgs: Any = arrayOf()): String = App.instance.getString(id, *formatArgs)

    @JvmStatic
    operator fun get(id: Int): String = get(id, *arrayOf())
}
