package com.beldatec.dniwallet.cardScan

/**
 * One counted OCR reading: c is how many frames produced value v for key k.
 */
open class OCRM(k:NFCKey,v:String,c:Int) {
    var k:NFCKey = k
    var v:String = v
    var c:Int = c
}
