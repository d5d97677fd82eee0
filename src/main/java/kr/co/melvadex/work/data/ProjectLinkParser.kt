/*
 * Parses a link string into a ContractContextRoute, or returns null. It accepts an https link to
 * /app/contract on work.example, or a custom-scheme link with host contract. Query values are
 * decoded, ids are checked, and any exception during parsing gives null.
 */
package kr.co.melvadex.work.data

import java.net.URI
import java.net.URLDecoder
import kr.co.melvadex.work.ContractContextRoute

object ProjectLinkParser {
    fun parse(value: String): ContractContextRoute? = runCatching {
        val uri = URI(value)
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase()
        // A port of -1 means the link has no explicit port.
        val httpsPortAllowed = uri.port == -1 || uri.port == 443 || uri.port == 7729
        val httpsLink = scheme == "https" &&
            host == "work.example" &&
            httpsPortAllowed &&
            uri.rawPath == "/app/contract"
        val appLink = scheme in setOf("hansamsf", "dodamsf") &&
            host == "contract" &&
            uri.port == -1 &&
            (uri.rawPath in setOf(null, "", "/"))
        // Links with user info or a fragment are rejected even when the scheme, host and path
        // match.
        if ((!httpsLink && !appLink) || uri.rawUserInfo != null || uri.rawFragment != null) return null
        val parameters = mutableMapOf<String, String>()
        uri.rawQuery.orEmpty().split('&').filter(String::isNotEmpty).forEach { item ->
            val name = URLDecoder.decode(item.substringBefore('='), "UTF-8")
            val value = URLDecoder.decode(item.substringAfter('=', ""), "UTF-8")
            // A repeated parameter name makes require throw, so runCatching returns null for the
            // whole link.
            require(parameters.put(name, value) == null) { "중복된 링크 매개변수" }
        }
        // A present id that is not a positive number, such as contractId=0, fails the whole parse.
        fun positiveId(name: String) = parameters[name]?.toLongOrNull()?.takeIf { it > 0 }
            .also { require(parameters[name] == null || it != null) { "잘못된 프로젝트 식별값" } }
        fun text(name: String) = parameters[name]?.trim()?.takeIf(String::isNotEmpty)
        ContractContextRoute(
            contractId = positiveId("contractId"),
            managementNo = text("managementNo"),
            contractNo = text("contractNo"),
            materialId = positiveId("materialId"),
            materialCode = text("materialCode"),
            shipmentReceiptId = positiveId("shipmentReceiptId"),
            shipmentReceiptItemId = positiveId("shipmentReceiptItemId"),
            source = text("source") ?: "qr",
        ).takeIf {
            // A link carrying only source, or no parameters at all, yields null.
            listOf(it.contractId, it.managementNo, it.contractNo, it.materialId, it.materialCode, it.shipmentReceiptId, it.shipmentReceiptItemId).any { value -> value != null }
        }
    }.getOrNull()
}
