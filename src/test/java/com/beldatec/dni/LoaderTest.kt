/*
 * Runs Loader.initNullableArray against StandInCard to check what a DNI read and a passport read
 * extract: document number, full name and, for the DNI only, the certificate directory file 6004.
 * The cdf helper builds PKCS#15 certificate entries whose identifiers are the ASCII bytes of the
 * given strings, all pointing at one fixed path.
 */
package com.beldatec.dni

import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERTaggedObject
import org.bouncycastle.asn1.DERUTF8String
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StandInCard
import stubs.StandInIsoDep

/** The read of ScanNFCActivity.onTagDiscovered, on a stand-in card. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInIsoDep::class])
class LoaderTest {
    private val com = byteArrayOf(0x60, 0x05, 0x5C, 0x03, 0x61, 0x75, 0x6D)

    /**
     * Concatenates one DER-encoded entry per (label, id) pair, in order, starting from an empty
     * array.
     */
    private fun cdf(vararg entries: Pair<String, String>) = entries.fold(ByteArray(0)) { out, (label, id) ->
        out + DERSequence(arrayOf(
            DERSequence(DERUTF8String(label)),
            DERSequence(DEROctetString(id.toByteArray())),
            DERTaggedObject(true, 1, DERSequence(DERSequence(DEROctetString(byteArrayOf(0x3F, 0, 0x50, 0x15, 0x70, 0x04))))),
        )).encoded
    }

    @Test
    fun readDniGivesDocumentNumberNameAndCertificateIdOfTheCard() {
        val mrz = "IDESPBAA000589599999999D<<<<<<" + "8001014F3001015ESP<<<<<<<<<<<7" + "ESPANOLA<ESPANOLA<<CARMEN<<<<<"
        StandInIsoDep.card = StandInCard("123456", mapOf(
            "011E" to com,
            "0101" to StandInCard.dg1(mrz),
            "6004" to cdf("CertAutenticacion" to "CERT-AUTH-0001", "CertFirmaDigital" to "CERT-SIGN-0001"),
        ))
        // The card is opened with the CAN list here, before any file is read; readDni then fills
        // mrtdCardInfoProp.
        val initInfo = Loader.initNullableArray(arrayOf("123456"), StandInIsoDep.tag())
        initInfo.readDni()

        val dg1 = initInfo.mrtdCardInfoProp.dataGroup1
        assertEquals("BAA000589", dg1.documentNumber)
        // fullName reorders the MRZ name field: given names first, then surnames, separated by
        // single spaces.
        assertEquals("CARMEN ESPANOLA ESPANOLA", initInfo.fullName)
        val cdf = Cdf()
        cdf.setDerValue(initInfo.mrtdCardInfoProp.EF("6004"))
        // The identifier comes back as hex of its bytes, and hexToString turns it into the
        // original text.
        assertEquals("CERT-AUTH-0001", hex.hexToString(cdf.getCertificateIdentifierString(0)))

        StandInIsoDep.card = StandInCard("123456", mapOf("0101" to StandInCard.dg1(mrz)))
        // With only a wrong CAN, initNullableArray itself throws, before any read.
        assertThrows(InvalidCanException::class.java) { Loader.initNullableArray(arrayOf("654321"), StandInIsoDep.tag()) }
    }

    @Test
    fun readPassportReadsTheIcaoFilesOnly() {
        val mrz = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<" + "L898902C36UTO7408122F1204159ZE184226B<<<<<10"
        StandInIsoDep.card = StandInCard("123456", mapOf("011E" to com, "0101" to StandInCard.dg1(mrz), "6004" to cdf("CertAutenticacion" to "X")))
        val initInfo = Loader.initNullableArray(arrayOf("123456"), StandInIsoDep.tag())
        // The card holds 6004 here too, but readPassport does not read it, so EF("6004") gives an
        // empty array.
        initInfo.readPassport("P<UTO")

        assertEquals("L898902C3", initInfo.mrtdCardInfoProp.dataGroup1.documentNumber)
        assertEquals("ANNA MARIA ERIKSSON", initInfo.fullName)
        assertTrue(initInfo.mrtdCardInfoProp.EF("6004").isEmpty())
    }
}
