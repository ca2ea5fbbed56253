package com.beldatec.dniwallet.cardScan

/**
 * One counted OCR reading: count is how many frames produced value for key.
 */
open class OCRM(key:NFCKey,value:String,count:Int) {
    var key:NFCKey = key
    var value:String = value
    var count:Int = count
}
