@file:JvmName("OCRKt")

package com.beldatec.dniwallet.cardScan

fun aprox(a:Float, b:Float, p:Float=0.2f):Boolean {
    // True when a lies within a relative band of p around b; with b=100 and p=0.2 the band is
    // 80..120 inclusive. With a negative b the band is reversed and always fails.
    return ((a>=b*(1-p))&&(a<=b*(1+p)))
}
