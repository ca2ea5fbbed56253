package com.beldatec.dniwallet

/**
 * Key name for the card template value.
 */
const val Card_TEMPLATE1 = "template1"
const val Card_SCAN1_TEXT = "scan1text"
const val Card_SCAN1_CAPTION = "scan1caption"
const val Card_CAN = "Card CAN"
const val Card_ID = "Card id"

const val Card_IMAGEB = "imageb"
