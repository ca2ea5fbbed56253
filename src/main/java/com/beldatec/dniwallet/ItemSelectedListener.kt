/*
 * Callback for an item becoming selected or the selection being cleared.
 */
package com.beldatec.dniwallet

interface ItemSelectedListener {
    fun onItemSelected()
    fun onItemCleared()
}
