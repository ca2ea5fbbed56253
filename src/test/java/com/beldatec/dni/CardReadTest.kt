/*
 * Exercises the card-reading classes against StandInCard, which the shadowed IsoDep serves. The
 * paths covered are the CAN connection, reading named files, the secure-messaging MAC check, BAC
 * with an MRZ key, ATR masking and the PKCS#15 certificate and private-key directories. Each card
 * test sets StandInIsoDep.card before it opens a connection on StandInIsoDep.tag(). The `files`
 * map, keyed by hex file identifier, is both what the card serves and the expected result of each
 * read, so the asserts compare bytes with it directly.
 */
package com.beldatec.dni

import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERTaggedObject
import org.bouncycastle.asn1.DERUTF8String
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.util.encoders.Hex
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StandInCard
import stubs.StandInIsoDep

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInIsoDep::class], application = android.app.Application::class)
class CardReadTest {
    /**
     * Three 30-character rows joined into one 90-character string, which StandInCard.dg1 turns
     * into the file served as 0101.
     */
    private val mrz = "IDESPBAA000589599999999D<<<<<<" + "8001014F3001015ESP<<<<<<<<<<<7" + "ESPANOLA<ESPANOLA<<CARMEN<<<<<"
    /**
     * The 0102 entry's 600 patterned bytes make a mismatch at any offset visible. The 6004 entry
     * is two certificate entries followed by six zero bytes, and the count of 2 asserted below
     * shows the directory parser stops at that padding.
     */
    private val files = mapOf(
        "011E" to byteArrayOf(0x60, 0x05, 0x5C, 0x03, 0x61, 0x75, 0x6D),
        "0101" to StandInCard.dg1(mrz),
        // bigger than one READ BINARY
        "0102" to ByteArray(600) { (it * 7).toByte() },
        "6004" to cdfEntry("CertAutenticacion", "4341", "3F0050157004") + cdfEntry("CertFirmaDigital", "4346", "3F0050157005") + ByteArray(6),
    )

    private fun seq(vararg items: ASN1Encodable) = DERSequence(items)

    /**
     * A PKCS#15 path object: a sequence holding the hex path, decoded to bytes, as an OCTET
     * STRING.
     */
    private fun path(hexPath: String) = seq(DEROctetString(Hex.decode(hexPath)))

    /** PKCS#15 certificate entry: label, identifier, [1] { path }. */
    private fun cdfEntry(label: String, id: String, file: String) =
        seq(seq(DERUTF8String(label)), seq(DEROctetString(Hex.decode(id))), DERTaggedObject(true, 1, seq(path(file)))).encoded

    private fun connect(vararg cans: String) = SmartCardMRTDConnection(NfcConnection(StandInIsoDep.tag()), arrayOf(*cans))

    @Test
    fun readDniOverPaceReadsTheCardFilesUnderTheirNames() {
        StandInIsoDep.card = StandInCard("123456", files)
        val connection = connect("123456")
        connection.readDni()
        // `can` reports the CAN that actually opened the card.
        assertEquals("123456", connection.can)
        // ICAO files come back under data-group names (0101 as DG1, 0102 as DG2, 011E as COM),
        // while 6004 keeps its hex identifier as its key.
        assertArrayEquals(files["0101"], connection.dniEF["DG1"])
        assertArrayEquals(files["0102"], connection.dniEF["DG2"])
        assertArrayEquals(files["011E"], connection.dniEF["COM"])
        assertArrayEquals(files["6004"], connection.dniEF["6004"])
        // the certificate directory as the scan screen decodes it
        val cdf = Cdf().apply { setDerValue(connection.dniEF["6004"]) }
        // Still 2 with the six zero bytes after the entries; identifiers come back as hex text,
        // and alias and path are read from entry 1.
        assertEquals(2, cdf.certificateCount)
        assertEquals("4341", cdf.getCertificateIdentifierString(0))
        assertEquals("CertFirmaDigital", cdf.getCertificateAlias(1))
        assertEquals("3F0050157005", cdf.getCertificatePath(1))
        // a data group the card lacks is left out
        assertFalse(connection.dniEF.containsKey("DG11"))
    }

    @Test
    fun wrongCanFailsAndTheNextCanOfTheListIsTried() {
        StandInIsoDep.card = StandInCard("123456", files)
        // Given only the wrong CAN, the constructor throws InvalidCanException.
        assertThrows(InvalidCanException::class.java) { connect("654321") }
        // Given a list, the failing first CAN is passed over and the second opens the card, as
        // `can` confirms.
        val connection = connect("654321", "123456")
        assertEquals("123456", connection.can)
        // Selecting by the two identifier bytes 01 01 bypasses the name map and returns the whole
        // of file 0101.
        assertArrayEquals(files["0101"], connection.SelectFileByIdAndRead(byteArrayOf(1, 1)))
    }

    @Test
    fun secureMessagingRejectsAnAnswerWithAWrongMac() {
        // Fixed 16-byte arrays as session material, so the answer's MAC below cannot match what
        // these keys compute.
        val sm = SecureMessaging(AmAESCrypto(), ByteArray(16) { 1 }, ByteArray(16) { 2 }, ByteArray(16))
        // ISO 7816 secure-messaging objects: a 99 status object, an 8E object with an eight-byte
        // MAC, then status 9000; unwrap must throw instead of returning the status.
        val answer = Hex.decode("990290008E08" + "0102030405060708" + "9000")
        assertThrows(SecureMessagingException::class.java) { sm.unwrap(ResponseAPDU(answer)) }
    }

    @Test
    fun bacOpensSecureMessagingOnlyWithTheRightMrz() {
        val passport = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<" + "L898902C36UTO7408122F1204159ZE184226B<<<<<10"
        val mrzKey = BACHandler.calculateMrzInfo(passport)
        StandInIsoDep.card = StandInCard("123456", files, mrzKey)
        val idch = IsoDepCardHandler(NfcConnection(StandInIsoDep.tag()).apply { open() })
        // Altering one substring of the key gives a key the card does not share, and BACHandler
        // fails with the message InvalidMRZKey.
        val wrong = assertThrows(Exception::class.java) { BACHandler(idch, mrzKey.replaceFirst("7408", "7409")) }
        assertEquals("InvalidMRZKey", wrong.message)
        // an answer to EXTERNAL AUTHENTICATE damaged on its way no longer matches its MAC: refused
        val nfc = NfcConnection(StandInIsoDep.tag()).apply { open() }
        // Delegates every call to nfc except sendApdu. When the command's instruction byte is 0x82
        // (EXTERNAL AUTHENTICATE in ISO 7816), it adds one to the answer's fourth byte.
        val damaged = object : BaseConnection by nfc {
            override fun sendApdu(bytes: CommandAPDU) = nfc.sendApdu(bytes).let { r ->
                if (bytes.bytes[1] == 0x82.toByte()) ResponseAPDU(r.bytes.also { it[3] = (it[3] + 1).toByte() }) else r
            }
        }
        assertEquals("Invalid Card Authentication", assertThrows(Exception::class.java) { BACHandler(IsoDepCardHandler(damaged), mrzKey) }.message)
        // The damaged attempt ran on its own connection, so a correct BAC on idch still succeeds.
        // SELECT and READ BINARY then go through the secure messaging it opened.
        BACHandler(idch, mrzKey)
        val select = SelectFile(SelectFile.SELECT.BY_ID, 0, byteArrayOf(1, 1))
        select.send(idch)
        assertEquals(0x9000, select.sw)
        // The file length is passed as a single byte, so this call reads the whole of the short
        // DG1 file in one command.
        assertArrayEquals(files["0101"], idch.sendApdu(dnieutils.ReadBinaryFile(0, 0, files["0101"]!!.size.toByte())).answer)
    }

    @Test
    fun atrsEqualUnderTheirMaskFindEachOtherInASet() {
        // The mask's 00 byte ignores the third byte, where the two ATRs differ (80 and 55); the
        // set lookup also needs equal hash codes under the mask.
        val mask = Hex.decode("FFFF00FF")
        val atr = Atr(Hex.decode("3B8F8001"), mask)
        val other = Atr(Hex.decode("3B8F5501"), mask)
        assertEquals(atr, other)
        assertTrue(other in hashSetOf(atr))
    }

    @Test
    fun prKdfDecodesKeysWithAndWithoutTheOptionalSubject() {
        // A private-key entry: label, identifier, optional subject objects spread in between, then
        // [1] holding the path and the integer 2048.
        fun key(label: String, id: String, file: String, vararg subject: ASN1Encodable) = seq(
            seq(DERUTF8String(label)), seq(DEROctetString(Hex.decode(id))), *subject,
            DERTaggedObject(true, 1, seq(path(file), ASN1Integer(2048))),
        ).encoded
        // An explicit [0] X.500 name given only to the first key, so the parser must find the [1]
        // attributes whether or not the subject is present.
        val subject = DERTaggedObject(true, 0, X500Name("CN=ESPANOLA ESPANOLA CARMEN,C=ES"))
        val prkdf = PrKdf(false).apply {
            setDerValue(key("KprivAutenticacion", "4341", "3F00501510FF", subject) + key("KprivFirmaDigital", "4346", "3F0050151100"))
        }
        assertEquals(2, prkdf.keyCount)
        assertEquals("KprivAutenticacion", prkdf.getKeyName(0))
        // Key paths come back as hex text, read through the subject for key 0 and without it for
        // key 1.
        assertEquals("3F00501510FF", prkdf.getKeyPath(0))
        assertEquals("4346", prkdf.getKeyIdentifier(1))
        assertEquals("3F0050151100", prkdf.getKeyPath(1))
    }
}
