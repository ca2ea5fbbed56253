/*
 * Describes one document-type menu entry through resource ids; an entry given only a name keeps id
 * -1 and is shown as a group header.
 */
package com.beldatec.dniwallet

import androidx.annotation.DrawableRes
import com.beldatec.dni.NFCTypeEnum

/**
 * Nullable ids stay null when an entry lacks that asset.
 */
class MenuRootCard (
    val id: Long = -1,
    val nfcType: NFCTypeEnum = NFCTypeEnum.UNKNOWN,
    val name: Int,
    val nic: Boolean = true,
    @DrawableRes val imageMenu: Int? = null,
    @DrawableRes val image: Int? = null,
    @DrawableRes val imageb: Int? = null,
    @DrawableRes val imageCAN: Int? = null,
    @DrawableRes val marker: Int? = null,
    val description: Int = -1,
    val detail_caption: Int? = null,
    val detail_detail1: Int? = null,
    val scan1_caption: Int? = null,
    val scan1_text: Int? = null,
    val template1: Int? = null,
    val template2: Int? = null
)
