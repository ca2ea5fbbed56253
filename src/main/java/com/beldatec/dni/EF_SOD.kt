package com.beldatec.dni

/** EF.SOD of an ICAO chip: the document security object signing the data groups' hashes (tag 77). */
class EF_SOD(data: ByteArray) : DG(data)
