/*
 * Checks a fetched QR message against the contract, BOM and BOM item the caller selected, then
 * checks the URL and barcode structure. Any thrown exception, including a failed requireNotNull or
 * URI parse, becomes false through getOrDefault.
 */
package kr.co.melvadex.work.ui.marking

import java.net.URI
import java.net.URLDecoder
import kr.co.melvadex.work.data.ProjectLinkParser
import kr.co.melvadex.work.data.remote.MaterialQrMessageResponse

/** Payload invariant: exactly one QR containing the verified URL and no template leftovers. */
internal object ProjectMarkingPayloadValidator {
    fun isValid(
        message: MaterialQrMessageResponse,
        contractId: Long,
        bomId: Long,
        bomItemId: Long,
    ): Boolean {
        return runCatching {
            val bomItem = requireNotNull(message.bomItem)
            val url = requireNotNull(message.projectUrl)
            val route = requireNotNull(ProjectLinkParser.parse(url))
            val project = requireNotNull(message.project)
            // The ids in the project, the BOM item and the parsed route must all equal the
            // requested ones.
            if (project.contractId != contractId ||
                bomItem.bomItemId != bomItemId ||
                bomItem.bomId != bomId ||
                route.contractId != contractId) {
                return@runCatching false
            }
            val uri = URI(url)
            // Only decoded key names are kept, so "contractId=5&source=qr" yields contractId and
            // source, and a URL with no query passes.
            val keys = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .map { URLDecoder.decode(it.substringBefore('='), "UTF-8") }
            if (!uri.scheme.equals("https", true) || keys.any { it !in setOf("contractId", "source") }) {
                return@runCatching false
            }
            // A component counts as QR if it has barcode data or is typed barcode, so zero or two
            // such components fail singleOrNull.
            val qrComponents = message.components.filter {
                it.barcode != null || it.componentType.equals("barcode", true)
            }
            val qr = qrComponents.singleOrNull() ?: return@runCatching false
            val barcode = qr.barcode ?: return@runCatching false
            if (!qr.componentType.equals("barcode", true) ||
                !barcode.barcodeType.equals("QRCode", true) ||
                barcode.inserts.isEmpty() ||
                barcode.inserts.any {
                    !it.insertType.equals("text", true) ||
                        it.content == null ||
                        it.content != it.content?.trim()
                }
            ) return@runCatching false
            val reconstructed = barcode.inserts.sortedBy { it.order }.joinToString("") {
                it.content.orEmpty()
            }
            if (reconstructed != url) return@runCatching false
            val texts = message.components.mapNotNull { it.text?.content } +
                message.components.flatMap { component -> component.barcode?.inserts.orEmpty().mapNotNull { it.content } }
            // Rejects any text or insert content that still holds template braces.
            texts.none { "{{" in it || "}}" in it }
        }.getOrDefault(false)
    }
}
