/*
 * Counts how often each value was read for each NFCKey across frames and picks the most frequent
 * ones. incValue adds a new reading or raises its count, after find looks it up by a linear
 * search. bestValues walks the keys in enum order and collects each key's top values.
 */
package com.beldatec.dniwallet.cardScan

import android.util.Log

class OCR {
    var values:MutableList<OCRM> = mutableListOf()

    fun bestValues():List<OCRM> {
        var bestv:List<OCRM> = listOf<OCRM>()
        Log.d("bestvalues","---------------------------------------------------------------------------------------")
        for (key in NFCKey.values()) {
            var lbest:MutableList<OCRM> = mutableListOf<OCRM>()
            var b:Int = 0
            for (c in values) {
                if (c.key==key) {
                    // A higher count throws away the earlier candidates, and equal counts are all
                    // kept, so one key can yield several entries.
                    if (c.count>b) {
                        b = c.count
                        lbest = mutableListOf<OCRM>()
                    }
                    if (c.count==b) {
                        lbest.add(OCRM(key,c.value,c.count))
                    }
                }
            }
            bestv = merge(bestv,lbest)
        }

        return bestv
    }

    fun clear() {
        values.clear()
    }

    fun find(k:NFCKey,v:String):Int {
        for (i in values.indices) {
            val c = values[i]
            if ((c.key == k) && (c.value==v)) return i
        }
        return -1
    }

    fun incValue(k:NFCKey,v:String) {
        if (v=="") return

        var i:Int
        if (find(k,v).also { i = it } == -1) {
            values.add(OCRM(k,v,1))
        } else {
            values[i].let { it.count++ }
        }
    }

    fun <T> merge(first: List<T>, second: List<T>): List<T> {
        return first + second
    }


}

/**
 * True when a lies within the fraction p of b, so b=100 with p=0.2 accepts 80 to 120; for a
 * negative b the bounds invert and nothing matches.
 */
fun aprox(a:Float, b:Float, p:Float=0.2f):Boolean {
    return ((a>=b*(1-p))&&(a<=b*(1+p)))
}
