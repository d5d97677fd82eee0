package kr.co.melvadex.work.data.serial

import java.io.ByteArrayOutputStream
import kr.co.melvadex.work.data.remote.MaterialQrMessageResponse

/**
 * These are the standard ASCII control bytes, private to this file.
 */
private const val STX = 0x02

private const val ETX = 0x03

private const val ESC = 0x1b

private const val ACK = 0x06

private const val NAK = 0x15

/**
 * Builds the bytes written to the marker. Replies are not read (see writeTijFrameOnce).
 *
 * Frame: STX | body | ETX, body = slave address (1) | command code (1) | payload | checksum (1).
 * The checksum is the sum of the slave, command and payload bytes modulo 256. Inside the body a
 * byte equal to STX, ETX, ESC, ACK or NAK is sent as ESC followed by that byte, so STX and ETX only
 * ever mark the ends and no body byte reads as a reply byte. Control commands have no payload.
 *
 * DOWNLOAD_MESSAGE_DATA payload (numbers unsigned big-endian, "2" = 0..65535, "1" = 0..255):
 *   print width dots (2) | print height dots (2) | component count (1), dots = mm / 25.4 * dpi rounded
 *   then per component in `order`: x (2) | y (2) | rotation degrees 0..359 (2) | kind (1) | data
 *     kind 'T' text:    font name length (1) + UTF-8 | font size (2) | letter spacing (2) |
 *                       content length (2) + UTF-8
 *     kind 'Q' QRCode:  data length (2) + UTF-8 of the inserts' contents joined by their `order`
 * Anything else (unknown type, no text or barcode, a value out of range) throws
 * TijProtocolException.
 */
object TijProtocol {
    private const val SLAVE_ADDRESS = 0
    private val CONTROL_BYTES = setOf(STX, ETX, ESC, ACK, NAK)

    fun buildDownloadMessageFrame(message: MaterialQrMessageResponse): ByteArray {
        val payload = ByteArrayOutputStream()
        val area = message.printArea
        payload.u16(Math.round(area.widthMm / 25.4 * area.dpi), "인쇄 영역 너비")
        payload.u16(Math.round(area.heightMm / 25.4 * area.dpi), "인쇄 영역 높이")
        payload.u8(message.components.size, "구성요소 수")
        for (component in message.components.sortedBy { it.order }) {
            payload.u16(component.position.x.toLong(), "X 위치")
            payload.u16(component.position.y.toLong(), "Y 위치")
            if (component.rotation !in 0..359) throw TijProtocolException("회전 값이 범위를 벗어났습니다: ${component.rotation}")
            payload.u16(component.rotation.toLong(), "회전")
            val text = component.text
            val barcode = component.barcode
            when {
                component.componentType.equals("text", true) && text != null -> {
                    payload.write('T'.code)
                    payload.u8Bytes(text.fontName.toByteArray(Charsets.UTF_8), "글꼴 이름")
                    payload.u16(text.fontSize.toLong(), "글자 크기")
                    payload.u16(text.letterSpacing.toLong(), "글자 간격")
                    payload.u16Bytes(text.content.toByteArray(Charsets.UTF_8), "문자열")
                }
                component.componentType.equals("barcode", true) && barcode != null &&
                    barcode.barcodeType.equals("QRCode", true) -> {
                    payload.write('Q'.code)
                    val data = barcode.inserts.sortedBy { it.order }.joinToString("") { it.content.orEmpty() }
                    payload.u16Bytes(data.toByteArray(Charsets.UTF_8), "QR 데이터")
                }
                else -> throw TijProtocolException("전송할 수 없는 구성요소입니다: ${component.componentType} #${component.componentId}")
            }
        }
        return frame(TijCommand.DOWNLOAD_MESSAGE_DATA, payload.toByteArray())
    }

    fun buildControlFrame(command: TijCommand): ByteArray = frame(command, ByteArray(0))

    private fun frame(command: TijCommand, payload: ByteArray): ByteArray {
        val body = byteArrayOf(SLAVE_ADDRESS.toByte(), command.code.toByte()) + payload
        val checksum = body.sumOf { it.toInt() and 0xFF } and 0xFF
        val out = ByteArrayOutputStream()
        out.write(STX)
        for (byte in body + checksum.toByte()) {
            val value = byte.toInt() and 0xFF
            if (value in CONTROL_BYTES) out.write(ESC)
            out.write(value)
        }
        out.write(ETX)
        return out.toByteArray()
    }

    private fun ByteArrayOutputStream.u8(value: Int, name: String) {
        if (value !in 0..0xFF) throw TijProtocolException("$name 값이 범위를 벗어났습니다: $value")
        write(value)
    }

    private fun ByteArrayOutputStream.u16(value: Long, name: String) {
        if (value !in 0..0xFFFF) throw TijProtocolException("$name 값이 범위를 벗어났습니다: $value")
        write((value shr 8).toInt())
        write(value.toInt() and 0xFF)
    }

    private fun ByteArrayOutputStream.u8Bytes(bytes: ByteArray, name: String) {
        u8(bytes.size, "$name 길이")
        write(bytes)
    }

    private fun ByteArrayOutputStream.u16Bytes(bytes: ByteArray, name: String) {
        u16(bytes.size.toLong(), "$name 길이")
        write(bytes)
    }
}
