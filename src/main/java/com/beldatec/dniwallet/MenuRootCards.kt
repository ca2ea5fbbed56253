/*
 * Builds the fixed menu: a DNI header, the DNI 4.0 and 3.0 cards, a residence permit header and
 * its card. Headers carry only a name and keep the default id -1, so the adapter draws them as
 * section titles and its click handler ignores them. Cards carry the NFC type, front and back
 * images, a marker image and the texts for the detail and scan screens.
 */
package com.beldatec.dniwallet

import com.beldatec.dni.NFCTypeEnum

/**
 * Order matters, since each header is listed before the cards it groups; only the residence permit
 * card sets nic to false, and ids 1, 2 and 4 are what getMenuRootCardForId can find.
 */
fun MenuCardList(): List<MenuRootCard> = listOf(
    MenuRootCard(name = R.string.title_dni),
    MenuRootCard(
        id = 1,
        nfcType = NFCTypeEnum.DNI40,
        name = R.string.title_dni40,
        image = R.drawable.c40,
        imageb = R.drawable.c41,
        marker = R.drawable.canmarker40,
        description = R.string.subtitle_dni40,
        detail_caption = R.string.detail_caption_dni,
        detail_detail1 = R.string.detail1_dni,
        scan1_caption = R.string.scan1_caption_1_back,
        scan1_text = R.string.scan1_scan1_dni,
        template1 = R.string.item1_template1,
        template2 = R.string.item1_template2
    ),
    MenuRootCard(
        id = 2,
        nfcType = NFCTypeEnum.DNI30,
        name = R.string.title_dni30,
        image = R.drawable.c30,
        imageb = R.drawable.c31,
        marker = R.drawable.canmarker30,
        description = R.string.subtitle_dni30,
        detail_caption = R.string.detail_caption_dni,
        detail_detail1 = R.string.detail1_dni,
        scan1_caption = R.string.scan1_caption_1_back,
        scan1_text = R.string.scan1_scan1_dni,
        template1 = R.string.item2_template1,
        template2 = R.string.item2_template2
    ),
    MenuRootCard(name = R.string.residence_permit),
    MenuRootCard(
        id = 4,
        nic = false,
        nfcType = NFCTypeEnum.IRESP40,
        name = R.string.residence_permit,
        image = R.drawable.r40,
        imageb = R.drawable.r41,
        marker = R.drawable.canmarkerr,
        description = R.string.subtitle_iresp40,
        detail_caption = R.string.detail_caption_iresp,
        detail_detail1 = R.string.detail1_iresp,
        scan1_caption = R.string.scan1_caption_1_back,
        scan1_text = R.string.scan1_scan1_iresp,
        template1 = R.string.item4_template1,
        template2 = R.string.item4_template2
    )
)
