/*
 * Parses a DG11 data group from raw TLV bytes and exposes its fields as UTF-8 text. The
 * constructor runs a DG cursor over a cloned copy of the input. It skips the outer header and
 * reads the 0x5C tag list. Then, for each two-byte tag in that list, it reads the next TLV element
 * and stores its value in the matching field. Getters decode the stored bytes on each call, and
 * the name and address helpers split that text on '<' separators.
 */
package com.beldatec.dni

import java.nio.charset.StandardCharsets

class DG11 @Throws(TlvException::class, CloneNotSupportedException::class) constructor(rawBytes: ByteArray) {
    private var _title: ByteArray? = null
    private var _custodyInfo: ByteArray? = null
    private var _birthPlace: ByteArray? = null
    private var _name: ByteArray? = null
    private var _proofOfCitizenship: ByteArray? = null
    private var _personalNumber: ByteArray? = null
    private var _phone: ByteArray? = null
    private var _otherInfo: ByteArray? = null
    private var _summary: ByteArray? = null
    private var _address: ByteArray? = null
    private var _birthDate: ByteArray? = null
    private var _icaoName: ByteArray? = null
    private var _profession: ByteArray? = null
    /**
     * Clone of the constructor input; getBytes() returns this array itself, not another copy.
     */
    private var _bytes: ByteArray

    /**
     * Renamed on the JVM because this property's getter would otherwise clash with the getNombre()
     * function; both return part 1 of the name.
     */
    val nombre: String
        @JvmName("getNombreValue")
        get() {
            return getNameX(1)
        }

    /**
     * Empty input leaves every field null, so the getters return "" and getAddress() returns null.
     * Otherwise the first element after the outer header must be tag 0x5C, or a TlvException is
     * thrown.
     */
    init {
        _bytes = rawBytes.clone()
        if (rawBytes.isNotEmpty()) {
            val dg11 = DG(_bytes)
            dg11.skipHeaderDG()
            var tag = dg11.getNextTag()
            if (0x5c == tag) {
                val data = dg11.getNextValue()
                var offset = 0
                while (offset < data.size) {
                    if (offset + 1 >= data.size) {
                        throw TlvException("InvalidResponse")
                    }
                    // Tag-list entries are two bytes, big-endian: bytes 5F 0E give tag 0x5F0E. A
                    // trailing odd byte throws instead of reading past the end.
                    tag = (data[offset].toInt() and 0xff shl 8) or (data[offset + 1].toInt() and 0xff)
                    offset += 2
                    // The element's own tag is read and dropped. The value goes to the field named
                    // by its place in the tag list, so list order must match element order. ppos
                    // marks the start of the length bytes.
                    dg11.getNextTag()
                    val ppos = dg11.pos
                    val dataVal = dg11.getNextValue()
                    when (tag) {
                        0x5F0E -> _name = dataVal
                        0x5F0F -> _icaoName = dataVal
                        0x5F10 -> _personalNumber = dataVal
                        0x5F1A -> {
                            // Re-parses this element from its length bytes. Two bytes are skipped,
                            // then a count byte gives the number of sub-values, each preceded by
                            // two skipped bytes and read as TLV. The sub-values are joined with
                            // ';', so a count of 2 with "A" and "B" gives "A;B".
                            dg11.pos = ppos
                            dg11.getNextLength()
                            if (dg11.pos + 3 > dg11.data.size) {
                                throw TlvException("InvalidResponse")
                            }
                            dg11.getNextWord()
                            var itemCount = dg11.getNextByte()
                            var concatenatedValues = StringBuilder()
                            for (i in 0 until itemCount) { // additionalPersonalDetails
                                if (dg11.pos + 2 > dg11.data.size) {
                                    throw TlvException("InvalidResponse")
                                }
                                dg11.getNextWord()
                                val item = dg11.getNextValue()
                                val desc = String(item, StandardCharsets.UTF_8)
                                if (concatenatedValues.isNotEmpty()) {
                                    concatenatedValues.append(";")
                                }
                                concatenatedValues.append(desc)
                            }
                            _otherInfo = concatenatedValues.toString().toByteArray(StandardCharsets.UTF_8)
                        }
                        0x5F2B -> _birthDate = dataVal
                        0x5F42 -> _address = dataVal
                        0x5F11 -> _birthPlace = dataVal
                        0x5F12 -> _phone = dataVal
                        0x5F13 -> _profession = dataVal
                        0x5F14 -> _title = dataVal
                        0x5F15 -> _summary = dataVal
                        0x5F16 -> _proofOfCitizenship = dataVal
                        // Shares _otherInfo with 0x5F1A, so whichever comes later in the list
                        // wins.
                        0x5F17 -> _otherInfo = dataVal
                        0x5F18 -> _custodyInfo = dataVal
                    }
                }
            } else {
                throw TlvException("InvalidResponse")
            }
        }
    }

    /**
     * Absent fields give "" rather than null.
     */
    fun getPersonalNumber(): String {
        return if (_personalNumber == null) "" else String(_personalNumber!!, StandardCharsets.UTF_8)
    }

    fun getCustodyInfo(): String {
        return if (_custodyInfo == null) "" else String(_custodyInfo!!, StandardCharsets.UTF_8)
    }

    fun getOtherInfo(): String {
        return if (_otherInfo == null) "" else String(_otherInfo!!, StandardCharsets.UTF_8)
    }

    fun getTitle(): String {
        return if (_title == null) "" else String(_title!!, StandardCharsets.UTF_8)
    }

    fun getSummary(): String {
        return if (_summary == null) "" else String(_summary!!, StandardCharsets.UTF_8)
    }

    fun getBirthPlace(): String {
        return if (_birthPlace == null) "" else String(_birthPlace!!, StandardCharsets.UTF_8)
    }

    fun getName(): String {
        return if (_name == null) "" else String(_name!!, StandardCharsets.UTF_8)
    }

    fun getPhone(): String {
        return if (_phone == null) "" else String(_phone!!, StandardCharsets.UTF_8)
    }

    /**
     * Unlike the other getters, an absent address gives null, which getAddress(pos) passes on.
     */
    fun getAddress(): String? {
        return if (_address == null) null else String(_address!!, StandardCharsets.UTF_8)
    }

    fun getBirthDate(): String {
        return if (_birthDate != null) String(_birthDate!!, StandardCharsets.UTF_8) else ""
    }

    fun getProfession(): String {
        return if (_profession == null) "" else String(_profession!!, StandardCharsets.UTF_8)
    }

    fun getDateOfBirth(): String {
        return getBirthDate()
    }

    fun getBytes(): ByteArray {
        return _bytes
    }

    fun getNombre(): String {
        return getNameX(1)
    }

    val icaoName: String
        get() = if (_icaoName == null) "" else String(_icaoName!!, StandardCharsets.UTF_8)

    /**
     * Splits on "<<" into at most six parts. For "AAA<BBB<<CCC", part 0 is "AAA<BBB" and part 1 is
     * "CCC". An empty name or out-of-range pos gives "".
     */
    fun getNameX(pos: Int): String {
        var name = getName()
        if (name.length == 0) return ""
        val nameParts = name.split("<<", limit = 6)
        return if (pos < nameParts.size) nameParts[pos] else ""
    }

    /**
     * Works on part 0 of the name. With -1, every '<' becomes a space, so "AAA<BBB" gives "AAA
     * BBB". Otherwise pos picks one '<'-separated surname, or "" when out of range.
     */
    fun getApellidos(pos: Int): String {
        val nameParts = getNameX(0) // surnames part of the name
        return if (pos == -1) // -1 returns all the surnames separated by spaces
            nameParts.replace('<', ' ')
        else {
            val apellidos = nameParts.split("<", limit = 6).toTypedArray()
            if (pos < apellidos.size) apellidos[pos] else ""
        }
    }

    /**
     * pos 1 to 3 picks one of the first three '<'-separated parts, or null if that part is
     * missing. Any other pos returns the whole address, as toString does with 0.
     */
    fun getAddress(pos: Int): String? {
        return getAddress().let {
            val addrArr = it?.split("<", limit = 6)
            when (pos) {
                1 -> addrArr?.getOrNull(0)
                2 -> addrArr?.getOrNull(1)
                3 -> addrArr?.getOrNull(2)
                else -> it
            }
        }
    }

    /**
     * The birth date is passed as raw bytes, or an empty array, to hex.bufferToHex instead of
     * being decoded as text.
     */
    override fun toString(): String {
        return "DG11{" +
                "holderName=" + getName() +
                ", holderIcaoName=" + icaoName +
                ", holderPersonalNumber=" + getPersonalNumber() +
                ", holderBirthDate=" + hex.bufferToHex(_birthDate ?: ByteArray(0)) +
                ", holderBirthPlace=" + getBirthPlace() +
                ", holderAddress=" + getAddress(0) +
                ", holderPhone=" + getPhone() +
                ", holderProfession=" + getProfession() +
                ", holderTitle=" + getTitle() +
                ", holderSummary=" + getSummary() +
                ", holderOther=" + getOtherInfo() +
                ", holderCustodyInfo=" + getCustodyInfo() +
                "}"
    }
}
