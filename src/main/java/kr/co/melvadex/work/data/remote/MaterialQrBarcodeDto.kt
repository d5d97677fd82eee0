/*
 * Holds QR barcode settings and their inserts as a value that kotlinx serialization can encode and
 * decode.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * Fields absent from the input decode to these defaults.
 */
@Serializable
data class MaterialQrBarcodeDto(
    val barcodeType: String = "QRCode",
    val scaling: Double = 10.0,
    val size: String = "자동 크기",
    val border: String = "공백",
    val isInverted: Boolean = false,
    val errorCorrection: String = "H",
    val borderSize: Int = 0,
    val inserts: List<MaterialQrInsertDto> = emptyList(),
)
