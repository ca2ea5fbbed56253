package com.beldatec.dniwallet

import android.graphics.Color
import android.system.Os
import com.beldatec.dni.DG2
import com.beldatec.dni.Tools
import com.beldatec.dni.storedDocument
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Issue 4: a document read from a card, stored through the app's save path, loads back through
 * NFCModel().decode() (the native library's webpdecode 769) with its DG1 fields and its face.
 * saveDocument registers with the token server first: the stand-in answers it, over the client
 * certificate of the configuration that the test sets.
 */
@RunWith(RobolectricTestRunner::class)
class StoredDocumentTest {
    @After
    fun reset() {
        // appConfig is global; clearing it keeps this test's client certificate out of later
        // tests.
        appConfig = null
    }

    @Test
    fun savedDocumentLoadsBackWithItsFieldsAndFace() {
        val mrz = "IDESPCAB123456112345678Z<<<<<<" + "8001011F3001011ESP<<<<<<<<<<<1" + "GARCIA<LOPEZ<<ANA<<<<<<<<<<<<<"
        // Length bytes: 0x5A is 90, the three 30-character MRZ lines. 0x5D is 93: those 90, plus
        // the two-byte 5F1F tag and its one length byte.
        val dg1 = byteArrayOf(0x61, 0x5D, 0x5F, 0x1F, 0x5A) + mrz.toByteArray()
        val dg2 = StandIns.faceDG2()
        val efs = linkedMapOf("DG1" to dg1, "DG2" to dg2)

        // The face is decoded from the DG2's JPEG 2000 so that the stored document carries it as a
        // bitmap.
        val face = Tools.jpg2decode(DG2(dg2).imageBytes)!!
        appConfig = DWConfig().apply { mTLS = StandIns.socketFactory(client = true) }
        // The server must be up while saveDocument runs, because saving registers with it first.
        StandIns.Running("AK", "SK").use { assertTrue(saveDocument(storedDocument(face, efs), efs)) }

        Os.setenv("h09", "CAB123456", true)
        val model = NFCModel()
        model.decode()
        assertEquals("CAB123456", model.documentNumber)
        assertEquals("12345678Z", model.personalNumber)
        assertEquals("ANA", model.dg1!!.name)
        assertEquals(setOf("DG1", "DG2"), model.DNI_EFs.keys)
        val stored = model.face!!
        assertEquals(12 to 16, stored.width to stored.height)
        // Samples the centre pixel of the 12x16 face.
        val pixel = stored.getPixel(6, 8)
        // The face is stored as lossy WebP: its solid colour comes back within a few levels.
        assertTrue(Math.abs(Color.red(pixel) - 200) < 8 && Math.abs(Color.green(pixel) - 30) < 8 && Math.abs(Color.blue(pixel) - 60) < 8)
    }
}
