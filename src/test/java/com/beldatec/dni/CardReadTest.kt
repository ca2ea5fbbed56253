package com.beldatec.dni

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StandInCard
import stubs.StandInIsoDep

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInIsoDep::class], application = android.app.Application::class)
class CardReadTest {
    private val mrz = "IDESPBAA000589599999999D<<<<<<" + "8001014F3001015ESP<<<<<<<<<<<7" + "ESPANOLA<ESPANOLA<<CARMEN<<<<<"
    private val files = mapOf(
        "011E" to byteArrayOf(0x60, 0x05, 0x5C, 0x03, 0x61, 0x75, 0x6D),
        "0101" to StandInCard.dg1(mrz),
        // bigger than one READ BINARY
        "0102" to ByteArray(600) { (it * 7).toByte() },
        "6004" to ByteArray(40) { it.toByte() },
    )

    private fun connect(vararg cans: String) = SmartCardMRTDConnection(NfcConnection(StandInIsoDep.tag()), arrayOf(*cans))

    @Test
    fun readDniOverPaceReadsTheCardFilesUnderTheirNames() {
        StandInIsoDep.card = StandInCard("123456", files)
        val connection = connect("123456")
        connection.readDni()
        assertEquals("123456", connection.can)
        assertArrayEquals(files["0101"], connection.dniEF["DG1"])
        assertArrayEquals(files["0102"], connection.dniEF["DG2"])
        assertArrayEquals(files["011E"], connection.dniEF["COM"])
        assertArrayEquals(files["6004"], connection.dniEF["6004"])
        // a data group the card lacks is left out
        assertFalse(connection.dniEF.containsKey("DG11"))
    }

    @Test
    fun wrongCanFailsAndTheNextCanOfTheListIsTried() {
        StandInIsoDep.card = StandInCard("123456", files)
        assertThrows(InvalidCanException::class.java) { connect("654321") }
        val connection = connect("654321", "123456")
        assertEquals("123456", connection.can)
        assertArrayEquals(files["0101"], connection.SelectFileByIdAndRead(byteArrayOf(1, 1)))
    }

    @Test
    fun bacOpensSecureMessagingOnlyWithTheRightMrz() {
        val passport = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<" + "L898902C36UTO7408122F1204159ZE184226B<<<<<10"
        val mrzKey = BACHandler.calculateMrzInfo(passport)
        StandInIsoDep.card = StandInCard("123456", files, mrzKey)
        val idch = IsoDepCardHandler(NfcConnection(StandInIsoDep.tag()).apply { open() })
        val wrong = assertThrows(Exception::class.java) { BACHandler(idch, mrzKey.replaceFirst("7408", "7409")) }
        assertEquals("InvalidMRZKey", wrong.message)
        BACHandler(idch, mrzKey)
        val select = SelectFile(SelectFile.SELECT.BY_ID, 0, byteArrayOf(1, 1))
        select.send(idch)
        assertEquals(0x9000, select.sw)
        assertArrayEquals(files["0101"], idch.sendApdu(dnieutils.ReadBinaryFile(0, 0, files["0101"]!!.size.toByte())).answer)
    }
}
