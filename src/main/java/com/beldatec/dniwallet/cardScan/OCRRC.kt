package com.beldatec.dniwallet.cardScan

import android.graphics.Rect

import com.google.mlkit.vision.text.Text

import java.text.SimpleDateFormat
import java.util.Locale

class OCRRC {
    private val TAG = "OCRRC"
    val ocro: MutableList<Text.Line> = mutableListOf()
    var ocr = OCR()

    /**
     * For each comma-separated token, returns the index of the last line containing it, or -1 when
     * no line does.
     */
    fun btok(tokens: String):Array<Int> {
        val tokensa = tokens.split(",").toTypedArray()
        var tk:Array<Int> = Array<Int>(tokensa.size,{-1})
        var k:Int

        for (i in ocro.indices) {
            val e = ocro[i]
            val text = e.text

            k = 0
            for (token in tokensa) {
                if (text.indexOf(token)!=-1) {
                    tk[k] = i
                }
                k++
            }
        }

        return tk
    }

    fun clear() {
        ocro.clear()
    }

    fun logSeems(tag:String = TAG,s:String,rect: Rect?) {
        var log:String = s
        while (log.length<80) {
            log += " "
        }
    }

    /**
     * Counts entries that are not -1, i.e. how many tokens were found.
     */
    fun mcth(tk:IntArray):Int {
        return tk.fold(0,{r,x-> if (x==-1) r else r+1})
    }

    fun setLang(lang:Int, mode:Int, option:Int) {
    }

    /**
     * Reads one recognition result into ocr counts; ocro is rebuilt per call, while ocr keeps
     * accumulating across frames until cleared.
     */
    fun update(text:Text): List<OCRM> {
        clear()

        val cardDate: MutableList<CDT> = mutableListOf()

        val sDNI = mutableListOf<String>()
        val sMRZ = mutableListOf<String>()
        var idoc:String?

        for (e:Text.TextBlock in text.textBlocks) {
            for (l:Text.Line in e.lines) {
                ocro.add(l)

                val ltext = l.text
                val lbounds = l.boundingBox

                // All detectors run on every line before the chain below picks one, so addDate may
                // record a date even when the line is classified as something else.
                idoc = seemsDNI(ltext)
                val tmpidoc = addDate(cardDate,ltext,lbounds)
                val tmpidocdni = seemsTeam(ltext)
                val tmpidocmrz = seemsMRZ(ltext)

                // The chain is ordered: a line counts for the first matching key only, so a line
                // matching both DNI and CAN is counted as DNI.
                if (isDNI(ltext)) {
                    logSeems(TAG,"$ltext seems DNI perfect", lbounds)
                    ocr.incValue(NFCKey.DNINUM,ltext)
                    sDNI.add("DNI=" + ltext)
                } else
                if (idoc!=null) {
                    logSeems(TAG,"$ltext seems DNI -> $idoc", lbounds)
                    ocr.incValue(NFCKey.DNINUM,idoc)
                    sDNI.add("DNI=" + idoc)
                } else
                if (isCAN(ltext)) {
                    logSeems(TAG,"$ltext seems CAN", lbounds)
                    ocr.incValue(NFCKey.CAN,ltext)
                    sDNI.add("CAN=" + ltext)
                } else
                if (seemsSex(ltext)) {
                    logSeems(TAG,"$ltext seems SEX", lbounds)
                    ocr.incValue(NFCKey.SEX,ltext)
                    sDNI.add("SEX=" + ltext)
                } else
                if (seemsIDESP(ltext)) {
                    logSeems(TAG,"$ltext seems IDESP", lbounds)
                    ocr.incValue(NFCKey.IDESP,ltext)
                    sDNI.add("IDESP=" + ltext)
                } else
                if (tmpidocdni!=null) {
                    logSeems(TAG,"$ltext seems TEAM -> $tmpidocdni", lbounds)
                    ocr.incValue(NFCKey.TEAM,tmpidocdni)
                    sDNI.add("TEAM=" + tmpidocdni)
                } else
                if (tmpidocmrz!=null) {
                    logSeems(TAG,"$ltext seems MRZ -> $tmpidocmrz", lbounds)
                    sMRZ.add(tmpidocmrz)
                } else
                if (tmpidoc==false) {
                    logSeems(TAG,"Line: "+ltext, lbounds)
                }


            }
        }

        val mrz = mrzParse(sMRZ)
        // Index 18 of the parsed MRZ holds a bit flag of which fields were read; 31 means all five
        // bits set, so the name, sex, nation and issuer fields are only taken then.
        if ((mrz != null) && (mrz.size > 18)) {
                val fil = mrz[18]
                try {
                    var iFil = fil.toInt()
                    if (iFil==31) {
                        ocr.incValue(NFCKey.ISSUEA, mrz[2])
                        ocr.incValue(NFCKey.SEX, mrz[9])
                        ocr.incValue(NFCKey.NATION, mrz[12])
                        ocr.incValue(NFCKey.NAME, mrz[15])
                        ocr.incValue(NFCKey.APEL1, mrz[16])
                        ocr.incValue(NFCKey.APEL2, mrz[17])
                    }
                    if ((iFil and 1)==1) {
                        ocr.incValue(NFCKey.IDESP, mrz[3])
                    }
                    if ((iFil and 2)==2) {
                        val n = issuedShortToLong(mrz[7],"yyMMdd")
                        if (n!=null)
                            ocr.incValue(NFCKey.BIRTH, n)
                    }
                    if ((iFil and 4)==4) {
                        val n = issuedShortToLong(mrz[10],"yyMMdd")
                        if (n!=null)
                            ocr.incValue(NFCKey.VALID, n)
                    }
                    if ((iFil and 8)==8) {
                        ocr.incValue(NFCKey.DNINUM, mrz[5])
                    }
                } catch (e:NumberFormatException) {
                }
        }


        var sz = cardDate.size
        // Dates are stored as "dd MM yyyy" text so repeated frames match in find.
        val fmt = SimpleDateFormat("dd MM yyyy", Locale.getDefault())
        // Two dates are read as birth then validity, three as birth, issue and validity; dt of -1
        // accepts any position, otherwise it must match the slot. Other counts add nothing.
        if (sz == 2) {
            val d0 = cardDate[0]
            val d1 = cardDate[1]
            if (((d0.dt == -1) || (d0.dt == 0)) &&
                ((d1.dt == -1) || (d1.dt == 1)))
            {
                logSeems("CARD_DETECT","${fmt.format(d0.d)} DATE[BIRTH] (${d0.t} sameline=${d0.s} ${d0.dt})", d0.b)
                logSeems("CARD_DETECT","${fmt.format(d1.d)} DATE[VALID] (${d1.t} sameline=${d1.s} ${d1.dt})", d1.b)
                ocr.incValue(NFCKey.BIRTH, fmt.format(d0.d))
                ocr.incValue(NFCKey.VALID, fmt.format(d1.d))
            }
        }
        if (sz == 3) {
            val d0 = cardDate[0]
            val d1 = cardDate[1]
            val d2 = cardDate[2]
            if (    ((d0.dt == -1) || (d0.dt == 0)) &&
                ((d1.dt == -1) || (d1.dt == 1)) &&
                ((d2.dt == -1) || (d2.dt == 2)))
            {
                logSeems("CARD_DETECT","${fmt.format(d0.d)} DATE[BIRTH] (${d0.t} sameline=${d0.s} ${d0.dt})", d0.b)
                logSeems("CARD_DETECT","${fmt.format(d1.d)} DATE[ISSUE] (${d1.t} sameline=${d1.s} ${d1.dt})", d1.b)
                logSeems("CARD_DETECT","${fmt.format(d2.d)} DATE[VALID] (${d2.t} sameline=${d2.s} ${d2.dt})", d2.b)
                ocr.incValue(NFCKey.BIRTH, fmt.format(d0.d))
                ocr.incValue(NFCKey.ISSUED, fmt.format(d1.d))
                ocr.incValue(NFCKey.VALID, fmt.format(d2.d))
            }
        }
        return ocr.bestValues()
    }

}
