/*
 * Stand-in for the company's REST server, which can't be reached here. It answers the endpoints of
 * AuthService, ContractsApi, ContactsApi, MaterialQrApi and the notifications API on 127.0.0.1 from
 * the seed file stubs/server/seed.json: logins, expiring tokens, search, paging, contract
 * resolution, shipment status changes and marking messages. For tests and local runs only.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.serialization.json.*

class StubServer(
    private val seedFile: File = File("stubs/server/seed.json"),
    var accessTokenTtlSeconds: Long = 3600,
) {
    /** A device token stored by POST api/notifications/device-tokens. */
    data class DeviceToken(val platform: String?, val token: String, val deviceId: String?, val employeeId: String)

    private class Fail(val code: Int, message: String) : Exception(message)

    private lateinit var server: HttpServer
    private lateinit var db: JsonObject
    private var receipts = mutableListOf<JsonObject>()
    private val accessTokens = mutableMapOf<String, Pair<String, Long>>() // token -> (employeeId, expiry ms)
    private val refreshTokens = mutableMapOf<String, String>() // token -> employeeId
    private val devices = mutableListOf<DeviceToken>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init { reset() }

    fun start(port: Int = 0): StubServer = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    fun reset() {
        db = Json.parseToJsonElement(seedFile.readText()).jsonObject
        receipts = rows("shipmentReceipts").toMutableList()
        accessTokens.clear(); refreshTokens.clear(); devices.clear()
    }

    @Synchronized
    fun expireAccessTokens() = accessTokens.replaceAll { _, v -> v.first to 0L }

    @Synchronized
    fun deviceTokens(): List<DeviceToken> = devices.toList()

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            200 to route(ex)
        } catch (f: Fail) {
            f.code to json("success" to false, "message" to f.message)
        } catch (e: IllegalArgumentException) { // malformed JSON body or number
            400 to json("success" to false, "message" to "잘못된 요청입니다.")
        } catch (e: RuntimeException) {
            500 to json("success" to false, "message" to e.toString())
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JsonElement {
        fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
        val p = ex.requestURI.rawPath.trim('/').split('/').map(::dec)
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=')) }
        val body by lazy { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
        val n = p.mapNotNull { it.toLongOrNull() }
        // Numeric path segments become "#", so "api/mobile/contracts/1001/boms/501" reads "api/mobile/contracts/#/boms/#".
        val route = ex.requestMethod + " " + p.joinToString("/") { if (it.toLongOrNull() != null) "#" else it }
        if (route == "POST auth/login") return login(body)
        if (route == "POST auth/refresh") return refresh(body)
        val user = authorize(ex.requestHeaders.getFirst("Authorization"))
        if (ex.requestMethod == "DELETE" && p.size == 4 && route.startsWith("DELETE api/notifications/device-tokens/")) {
            devices.removeAll { it.token == p[3] }
            return ok()
        }
        return when (route) {
            "POST api/notifications/device-tokens" -> {
                val token = body.s("token") ?: throw Fail(400, "token 이 필요합니다.")
                devices.removeAll { it.token == token }
                devices += DeviceToken(body.s("platform"), token, body.s("deviceId"), user)
                ok()
            }
            "POST api/shipment-receipts/#/factory-check", "POST api/shipment-receipts/#/site-receive" -> shipmentAction(n[0], p[3], body)
            "POST api/shipment-receipts/#/ship-complete" -> shipmentAction(n[0], p[3], JsonObject(emptyMap()))
            "GET api/mobile/contracts" -> contracts(q)
            "GET api/mobile/contracts/resolve" -> resolve(q)
            "GET api/mobile/contracts/#/boms/#" -> bomDetail(n[0], n[1])
            "GET api/mobile/work-status" -> workStatus(q)
            "GET api/mobile/contacts" -> contacts(q)
            "GET api/mobile/material-qr/messages" -> messageList()
            "GET api/mobile/material-qr/messages/#" ->
                render(message(n[0]), q["contractId"]?.let { project(it.toLong()) }, null, emptyMap())
            "GET api/mobile/material-qr/materials/#/message" -> messageByMaterial(null, n[0])
            "GET api/mobile/material-qr/materials/by-code/message" -> messageByMaterial(q["materialCode"], null)
            "GET api/mobile/material-qr/projects" -> projects(q["search"]).let { json("items" to it, "totalCount" to it.size) }
            "GET api/mobile/material-qr/projects/#/bom-items" -> bomItems(n[0])
            "GET api/mobile/material-qr/projects/#/bom-items/#/message" -> bomItemMessage(n[0], n[1])
            else -> throw Fail(404, "없는 경로입니다.")
        }
    }

    private fun login(b: JsonObject): JsonElement {
        val id = b.s("employeeId") ?: throw Fail(400, "employeeId 가 필요합니다.")
        return rows("users").firstOrNull { it.s("employeeId") == id && it.s("password") == b.s("password") }?.let(::issue)
            ?: json("success" to false, "message" to "사원 ID 또는 비밀번호가 올바르지 않습니다.")
    }

    /** Rotates both tokens: the refresh token used here stops working. */
    private fun refresh(b: JsonObject): JsonElement {
        val id = b.s("refreshToken")?.let { refreshTokens.remove(it) } ?: throw Fail(401, "세션이 만료되었습니다. 다시 로그인하세요.")
        return issue(rows("users").first { it.s("employeeId") == id })
    }

    private fun issue(user: JsonObject): JsonElement {
        val (access, refresh) = UUID.randomUUID().toString() to UUID.randomUUID().toString()
        val expiry = System.currentTimeMillis() + accessTokenTtlSeconds * 1000
        accessTokens[access] = user.s("employeeId")!! to expiry
        refreshTokens[refresh] = user.s("employeeId")!!
        return user.pick("employeeId", "name", "email", "permissionCodes").with("success" to true, "accessToken" to access,
            "refreshToken" to refresh, "expiresAt" to Instant.ofEpochMilli(expiry).toString())
    }

    private fun authorize(header: String?): String {
        val entry = header?.removePrefix("Bearer ")?.trim()?.let { accessTokens[it] }
        if (entry == null || entry.second <= System.currentTimeMillis()) throw Fail(401, "인증이 필요합니다.")
        return entry.first
    }

    private fun contracts(q: Map<String, String>): JsonElement = paged(rows("contracts")
        .filter { matches(q["keyword"], it, "managementNo", "contractNo", "contractName", "projectName", "customerName") }
        .map { c ->
            val id = c.l("contractId")
            JsonObject(c - setOf("deliveryLimit", "siteAddress", "itemName", "itemSpec", "quantity", "specialNote")).with(
                "bomLinkCount" to of("boms", id).size, "drawingLinkCount" to of("drawings", id).size,
                "milestoneCount" to of("milestones", id).size)
        }, q, 30)

    /** Resolves by the first identifier given, in the order of [keys]; resolvedBy names it. */
    private fun resolve(q: Map<String, String>): JsonElement {
        val keys = listOf("contractId", "managementNo", "contractNo", "shipmentReceiptItemId", "shipmentReceiptId", "materialId", "materialCode")
        val by = keys.firstOrNull { !q[it].isNullOrBlank() } ?: throw Fail(400, "조회할 식별값이 없습니다.")
        val value = q.getValue(by).trim()
        val owners = when (by) { // (row holding the identifier, row holding its contractId)
            "contractId", "managementNo", "contractNo" -> rows("contracts").map { it to it }
            "shipmentReceiptId" -> receipts.map { it to it }
            else -> (rows("boms") + receipts).flatMap { r -> r.arr("items").map { it to r } }
        }
        val id = owners.firstOrNull { it.first.s(by) == value }?.second?.l("contractId")
        val c = find("contracts", "contractId", id, "계약을")
        val milestoneNames = of("milestones", id).associate { it.l("contractMilestoneId") to it.s("name") }
        val mine = receipts.filter { it.l("contractId") == id }
        val actions = listOf(Triple("FACTORY_CHECK", "공장 출고 확인", "ISSUE_WAITING"),
            Triple("SHIP_COMPLETE", "출고 완료", "FACTORY_CHECKED"), Triple("SITE_RECEIVE", "현장 입고 확인", "SHIPPED"))
            .filter { a -> mine.any { it.s("statusCode") == a.third } }
            .map { json("actionCode" to it.first, "label" to it.second) }
        return json(
            "contract" to c.pick("contractId", "contractName", "projectName", "managementNo", "contractNo", "deliveryLimit",
                "siteAddress", "itemName", "itemSpec", "quantity", "specialNote"),
            "bom" to json("items" to of("boms", id).map { it.pick("bomId", "name", "statusCode", "isPrimary") }),
            "drawings" to json("items" to of("drawings", id).map {
                JsonObject(it - "contractId").with("viewerUrl" to "https://viewer.work.example/drawings/${it.l("drawingFileId")}")
            }),
            "milestones" to json(
                "items" to of("milestones", id).map { JsonObject(it - setOf("contractId", "code", "scheduledDate")) },
                "progressNotes" to of("progressNotes", id).map {
                    JsonObject(it - "contractId").with("milestoneName" to milestoneNames[it.l("contractMilestoneId")])
                },
            ),
            "shipmentReceipts" to json("items" to mine.map {
                it.pick("shipmentReceiptId", "shipmentNo", "roundNo", "statusCode", "factoryManagerName", "siteManagerName", "items")
            }),
            "availableActions" to actions, "resolvedBy" to by, "source" to q["source"],
        )
    }

    private fun bomDetail(contractId: Long, bomId: Long): JsonElement {
        val bom = of("boms", contractId).firstOrNull { it.l("bomId") == bomId } ?: throw Fail(404, "BOM 을 찾을 수 없습니다.")
        val items = bom.arr("items")
        return JsonObject(bom - setOf("name", "isPrimary")).with(
            "itemCount" to items.size, "unlinkedMaterialCount" to items.count { it.l("materialId") == null },
            "items" to items.mapIndexed { i, it ->
                val children = items.count { c -> c.l("parentBomItemId") == it.l("bomItemId") }
                JsonObject(it - "markingText").with("bomId" to bomId, "sortOrder" to i + 1, "childCount" to children,
                    "canExpand" to (children > 0), "isMaterialUnlinked" to (it.l("materialId") == null))
            })
    }

    /** Summaries count the keyword's matches from the current milestones and receipts; paging cuts both lists. */
    private fun workStatus(q: Map<String, String>): JsonElement {
        val contracts = rows("contracts").associateBy { it.l("contractId") }
        val head = arrayOf("managementNo", "contractNo", "contractName", "projectName")
        val today = LocalDate.now().toString()
        val milestones = rows("milestones").map { JsonObject(contracts[it.l("contractId")]!!.pick(*head) + it) }
            .filter { matches(q["keyword"], it, *head, "name") }
        val shipments = receipts.filter { matches(q["keyword"], JsonObject(contracts[it.l("contractId")]!! + it), *head, "shipmentNo", "productName") }
            .map { r ->
                val items = r.arr("items")
                fun total(k: String) = items.sumOf { it[k]?.jsonPrimitive?.doubleOrNull ?: 0.0 }
                JsonObject(contracts[r.l("contractId")]!!.pick("contractNo", "contractName", "projectName") + r - "items").with(
                    "itemCount" to items.size, "planQtyTotal" to total("plannedQuantity"),
                    "factoryCheckQtyTotal" to total("factoryCheckedQuantity"), "shipQtyTotal" to total("shippedQuantity"),
                    "siteReceiveQtyTotal" to total("siteReceivedQuantity"), "returnQtyTotal" to total("returnedQuantity"))
            }
        fun summary(list: List<JsonObject>, vararg counts: Pair<String, String>) = json("totalCount" to list.size,
            *counts.map { (name, status) -> name to list.count { it.s("statusCode") == status } }.toTypedArray())
        val (page, size) = pageOf(q, 50)
        return json(
            "generatedAt" to LocalDateTime.now().withNano(0).toString(),
            "milestoneSummary" to JsonObject(summary(milestones, "notStartedCount" to "NOT_STARTED", "inProgressCount" to "IN_PROGRESS",
                "completedCount" to "COMPLETED", "issueCount" to "ISSUE")).with("overdueCount" to
                milestones.count { it.s("statusCode") != "COMPLETED" && (it.s("dueDate") ?: "9") < today }),
            "shipmentReceiptSummary" to summary(shipments, "draftCount" to "DRAFT", "issueWaitingCount" to "ISSUE_WAITING",
                "factoryCheckedCount" to "FACTORY_CHECKED", "shippedCount" to "SHIPPED",
                "siteReceiveWaitingCount" to "SITE_RECEIVE_WAITING", "siteReceivedCount" to "SITE_RECEIVED"),
            "milestones" to milestones.drop((page - 1) * size).take(size),
            "shipmentReceipts" to shipments.drop((page - 1) * size).take(size),
        )
    }

    /** factory-check, ship-complete or site-receive: 409 unless the receipt is in the status the action starts from. */
    private fun shipmentAction(id: Long, action: String, b: JsonObject): JsonElement {
        val (from, to, fields) = when (action) {
            "factory-check" -> Triple("ISSUE_WAITING", "FACTORY_CHECKED", listOf("factoryCheckedQuantity", "shippedQuantity", "factoryManagerName"))
            "ship-complete" -> Triple("FACTORY_CHECKED", "SHIPPED", emptyList())
            else -> Triple("SHIPPED", "SITE_RECEIVED", listOf("siteReceivedQuantity", "returnedQuantity", "siteManagerName"))
        }
        val index = receipts.indexOfFirst { it.l("shipmentReceiptId") == id }
        val r = receipts.getOrNull(index) ?: throw Fail(404, "출고접수를 찾을 수 없습니다.")
        if (r.s("statusCode") != from) throw Fail(409, "현재 상태(${r.s("statusCode")})에서는 처리할 수 없습니다.")
        val sent = b.arr("items").associateBy { it.l("shipmentReceiptItemId") }
        if (!r.arr("items").map { it.l("shipmentReceiptItemId") }.containsAll(sent.keys)) throw Fail(400, "출고접수에 없는 품목입니다.")
        val items = r.arr("items").map { item ->
            val s = sent[item.l("shipmentReceiptItemId")]
            if (action == "ship-complete" && (item["shippedQuantity"] ?: JsonNull) == JsonNull)
                item.with("shippedQuantity" to item["factoryCheckedQuantity"])
            else JsonObject(item + fields.take(2).filter { s?.containsKey(it) == true }.associateWith { s!![it]!! })
        }
        val manager = fields.drop(2).associateWith { b[it] ?: JsonNull }
        receipts[index] = JsonObject(r + manager).with("statusCode" to to, "items" to items,
            "updatedAt" to LocalDateTime.now().withNano(0).toString())
        return ok()
    }

    private fun contacts(q: Map<String, String>): JsonElement {
        val found = rows("contacts").filter {
            matches(q["keyword"], it, "name", "organizationName", "departmentName", "mobileNo", "telNo", "email")
        }
        return paged(found, q, 100, "categories" to found.mapNotNull { it.s("category") }.distinct())
    }

    private fun message(id: Long) = find("qrMessages", "messageId", id, "메시지를")
    private fun marking(contractId: Long) = find("markingProjects", "contractId", contractId, "마킹 프로젝트를")

    private fun projects(search: String?) = rows("markingProjects").map { project(it.l("contractId")!!) }
        .filter { matches(search, it, "managementNo", "contractNo", "projectName", "customerName") }

    private fun project(contractId: Long) = find("contracts", "contractId", contractId, "프로젝트를")
        .pick("contractId", "managementNo", "contractNo", "projectName", "customerName")

    private fun messageList(): JsonElement {
        val items = rows("qrMessages").map { m ->
            val comps = m.arr("components")
            val linked = rows("markingProjects").filter { it.l("messageId") == m.l("messageId") }.map { project(it.l("contractId")!!) }
            m.pick("messageId", "messageName", "requiresProject", "lastModifiedAt").with("componentCount" to comps.size,
                "textCount" to comps.count { it["text"] != null }, "barcodeCount" to comps.count { it["barcode"] != null },
                "linkedMaterialCount" to m.arr("linkedMaterials").size, "linkedProjects" to linked, "linkedProjectCount" to linked.size)
        }
        return json("items" to items, "totalCount" to items.size)
    }

    /** Finds the material in BOM or shipment items, then the message linked to it. */
    private fun messageByMaterial(code: String?, materialId: Long?): JsonElement {
        if (code.isNullOrBlank() && materialId == null) throw Fail(400, "자재 코드가 필요합니다.")
        val item = (rows("boms") + receipts).flatMap { it.arr("items") }
            .firstOrNull { it.l("materialId") != null && (it.l("materialId") == materialId || it.s("materialCode") == code) }
            ?: throw Fail(404, "자재를 찾을 수 없습니다.")
        val id = item.l("materialId")
        val (m, link) = rows("qrMessages").firstNotNullOfOrNull { m ->
            m.arr("linkedMaterials").firstOrNull { it.l("materialId") == id }?.let { m to it }
        } ?: throw Fail(404, "자재에 연결된 메시지가 없습니다.")
        val material = json("materialId" to id, "materialCode" to item.s("materialCode"),
            "materialName" to item.s("materialName"), "spec" to (item.s("spec") ?: item.s("materialSpec")))
        val values = material.mapValues { it.value.jsonPrimitive.contentOrNull.orEmpty() }
        return json("material" to material, "linkedAt" to link.s("linkedAt"), "message" to render(m, null, null, values))
    }

    private fun bomItems(contractId: Long): JsonElement {
        val project = project(contractId)
        return json("project" to project, "items" to markingItems(contractId),
            "template" to render(message(marking(contractId).l("messageId")!!), project, null, emptyMap()))
    }

    private fun markingItems(contractId: Long) = of("boms", contractId).flatMap { b ->
        b.arr("items").map {
            it.pick("bomItemId", "itemName", "spec", "quantity", "unitCode", "markingText", "parentBomItemId")
                .with("bomId" to b["bomId"], "bomName" to b["name"], "depth" to (it["levelNo"] ?: 0))
        }
    }

    private fun bomItemMessage(contractId: Long, bomItemId: Long): JsonElement {
        val messageId = marking(contractId).l("messageId")!!
        val item = markingItems(contractId).firstOrNull { it.l("bomItemId") == bomItemId } ?: throw Fail(404, "BOM 아이템을 찾을 수 없습니다.")
        return render(message(messageId), project(contractId), item)
    }

    /**
     * Fills {{name}} placeholders from the project, the BOM item and [extra]. With [extra] null every
     * placeholder left unknown becomes empty; otherwise unknown ones stay.
     */
    private fun render(m: JsonObject, project: JsonObject?, item: JsonObject?, extra: Map<String, String>? = null): JsonElement {
        val url = project?.let { "https://work.example/app/contract?contractId=${it.l("contractId")}&source=marking" }
        val values = listOfNotNull(project, item).flatMap { o -> o.map { it.key to (it.value as? JsonPrimitive)?.contentOrNull.orEmpty() } }
            .toMap() + listOfNotNull(url?.let { "projectUrl" to it }) + extra.orEmpty()
        fun fill(e: JsonElement): JsonElement = when (e) {
            is JsonObject -> JsonObject(e.mapValues { fill(it.value) })
            is JsonArray -> JsonArray(e.map(::fill))
            is JsonPrimitive -> if (!e.isString) e else JsonPrimitive(Regex("\\{\\{(\\w+)}}").replace(e.content) {
                values[it.groupValues[1]] ?: if (extra == null) "" else it.value
            })
        }
        return m.pick("messageId", "messageName", "lastModifiedAt", "printArea")
            .with("components" to fill(m["components"] ?: JsonArray(emptyList())), "project" to project, "projectUrl" to url, "bomItem" to item)
    }

    private fun rows(key: String) = db[key]?.jsonArray?.map { it.jsonObject }.orEmpty()
    private fun find(key: String, field: String, id: Long?, what: String) =
        rows(key).firstOrNull { it.l(field) == id } ?: throw Fail(404, "$what 찾을 수 없습니다.")
    private fun of(key: String, contractId: Long?) = rows(key).filter { it.l("contractId") == contractId }
    private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.l(k: String) = (this[k] as? JsonPrimitive)?.longOrNull
    private fun JsonObject.arr(k: String) = (this[k] as? JsonArray)?.map { it.jsonObject }.orEmpty()
    private fun JsonObject.pick(vararg keys: String) = JsonObject(filterKeys { it in keys })
    private fun JsonObject.with(vararg pairs: Pair<String, Any?>) = JsonObject(this + json(*pairs))
    private fun ok() = json("success" to true)

    private fun matches(keyword: String?, o: JsonObject, vararg keys: String) =
        keyword.isNullOrBlank() || keys.any { o.s(it)?.contains(keyword.trim(), ignoreCase = true) == true }

    private fun paged(items: List<JsonObject>, q: Map<String, String>, defaultSize: Int, vararg extra: Pair<String, Any?>): JsonElement {
        val (page, size) = pageOf(q, defaultSize)
        return json("items" to items.drop((page - 1) * size).take(size), *extra, "totalCount" to items.size,
            "page" to page, "pageSize" to size, "totalPages" to (items.size + size - 1) / size)
    }

    private fun pageOf(q: Map<String, String>, defaultSize: Int) =
        (q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1) to (q["pageSize"]?.toIntOrNull()?.coerceAtLeast(1) ?: defaultSize)

    private fun json(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to element(it.second) })

    private fun element(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is List<*> -> JsonArray(v.map(::element))
        else -> JsonPrimitive(v.toString())
    }

    companion object {
        private var instance: StubServer? = null

        /** One running server per JVM/classloader; sets the system property work.server.url to it. */
        @Synchronized
        fun shared(): StubServer = instance ?: StubServer().start().also {
            instance = it
            System.setProperty("work.server.url", it.baseUrl)
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer().start(args.getOrNull(0)?.toInt() ?: 0)
            println("STUB SERVER ${server.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
