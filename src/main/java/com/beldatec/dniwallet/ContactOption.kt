/*
 * Holds one contact choice: a title, an image resource id and a click action.
 */
package com.beldatec.dniwallet

data class ContactOption(
    val title: String,
    val imageRes: Int,
    val onClick: () -> Unit
)
