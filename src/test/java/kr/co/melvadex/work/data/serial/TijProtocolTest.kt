/*
 * Checks how TijProtocol builds frames: the fixed control frames for start and stop, one full
 * download frame for a message with a text and a QR component, and the component forms the encoder
 * must refuse with TijProtocolException. hex turns a frame into spaced upper-case byte pairs so a
 * whole frame compares as one string.
 */
package kr.co.melvadex.work.data.serial

import kr.co.melvadex.work.data.remote.MaterialQrBarcodeDto
import kr.co.melvadex.work.data.remote.MaterialQrComponentDto
import kr.co.melvadex.work.data.remote.MaterialQrInsertDto
import kr.co.melvadex.work.data.remote.MaterialQrMessageResponse
import kr.co.melvadex.work.data.remote.MaterialQrPositionDto
import kr.co.melvadex.work.data.remote.MaterialQrPrintAreaDto
import kr.co.melvadex.work.data.remote.MaterialQrTextDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TijProtocolTest {
    /**
     * %02X on a Byte prints its unsigned two-digit form, so -1 prints as FF.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString(" ") { "%02X".format(it) }

    private val text = MaterialQrComponentDto(
        componentId = 1, componentType = "Text", order = 1, position = MaterialQrPositionDto(3, 4), rotation = 90,
        text = MaterialQrTextDto(content = "\u0003", fontName = "A", fontSize = 2, letterSpacing = 3),
    )
    /**
     * The inserts are listed b then a, with orders 2 and 1. The expected frame carries a before b,
     * so the encoder writes inserts by their order field.
     */
    private val qr = MaterialQrComponentDto(
        componentId = 2, componentType = "Barcode", order = 2, position = MaterialQrPositionDto(1, 2),
        barcode = MaterialQrBarcodeDto(inserts = listOf(MaterialQrInsertDto("Text", "텍스트", "b", 2), MaterialQrInsertDto("Text", "텍스트", "a", 1))),
    )

    /**
     * The print area is fixed, so only the components vary between tests.
     */
    private fun message(vararg components: MaterialQrComponentDto) = MaterialQrMessageResponse(
        messageId = 1, messageName = "라벨", printArea = MaterialQrPrintAreaDto(25.4, 12.7, 100), components = components.toList(),
    )

    @Test
    fun controlFrameIsStxSlaveCommandChecksumEtx() {
        assertEquals("02 00 11 11 03", hex(TijProtocol.buildControlFrame(TijCommand.START_PRINT)))
        assertEquals("02 00 12 12 03", hex(TijProtocol.buildControlFrame(TijCommand.STOP_PRINT)))
    }

    @Test
    fun downloadFrameCarriesAreaAndComponentsInOrderWithControlBytesEscaped() {
        // 100 x 50 dots, 2 components; text at (3,4) 90° font "A" size 2 spacing 3 content 03;
        // QR at (1,2) 0° with "a" + "b"; checksum CD; 02 and 03 inside the body follow ESC (1B).
        assertEquals(
            "02 00 1C 00 64 00 32 1B 02 00 1B 03 00 04 00 5A 54 01 41 00 1B 02 00 1B 03 00 01 1B 03 " +
                "00 01 00 1B 02 00 00 51 00 1B 02 61 62 CD 03",
            hex(TijProtocol.buildDownloadMessageFrame(message(qr, text))),
        )
    }

    @Test
    fun contentItCannotEncodeThrows() {
        // Each copy breaks exactly one thing: an unsupported component type, a missing text, a
        // different barcode type, a rotation of 360, or a negative coordinate.
        listOf(
            text.copy(componentType = "Image"),
            text.copy(text = null),
            qr.copy(barcode = qr.barcode!!.copy(barcodeType = "Code128")),
            text.copy(rotation = 360),
            qr.copy(position = MaterialQrPositionDto(-1, 0)),
        ).forEach { component ->
            assertThrows(TijProtocolException::class.java) { TijProtocol.buildDownloadMessageFrame(message(component)) }
        }
    }
}
