package com.beldatec.dni

/** EF.COM of an ICAO chip: LDS version and the list of data groups present (tag 60). */
class EF_COM(data: ByteArray) : DG(data)
