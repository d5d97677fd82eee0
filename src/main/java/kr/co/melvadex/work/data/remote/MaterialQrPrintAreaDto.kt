/*
 * Serializable print-area size in millimetres, dpi and coordinate unit; any field left out of the
 * input takes its default.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MaterialQrPrintAreaDto(
    val widthMm: Double = 130.0,
    val heightMm: Double = 25.0,
    val dpi: Int = 300,
    val coordinateUnit: String = "dot",
)
