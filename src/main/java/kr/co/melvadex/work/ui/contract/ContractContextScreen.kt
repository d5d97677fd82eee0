/*
 * Shows one contract's context and lets the user act on its shipment receipts.
 * ContractContextScreen reads uiState from ContractContextViewModel and shows the spinner, the
 * error state with a manual search, or the content. ContractContextContent lays out the contract
 * details, BOMs, drawings, milestones, notes and receipts from the loaded response. Each
 * ShipmentReceiptCard turns its quantity fields into request items for the view model's factory
 * check, ship complete or site receive call, and every action reports back through one onOutcome
 * callback, which sets the message shown under the top bar.
 */
package kr.co.melvadex.work.ui.contract

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kr.co.melvadex.work.ContractContextRoute
import kr.co.melvadex.work.data.DataRepository
import kr.co.melvadex.work.data.remote.FactoryCheckItem
import kr.co.melvadex.work.data.remote.MobileContractContextResponse
import kr.co.melvadex.work.data.remote.ShipmentReceiptItemDto
import kr.co.melvadex.work.data.remote.SiteReceiveItem
import kr.co.melvadex.work.ui.GlassCard
import kr.co.melvadex.work.ui.viewer.BrowserLauncher

private val DarkBackgroundStart = Color(0xFF111827)
private val DarkBackgroundEnd = Color(0xFF1E1B4B)
private val LightBackgroundStart = Color(0xFFF3F4F6)
private val LightBackgroundEnd = Color(0xFFE5E7EB)

private val AccentGradientStart = Color(0xFF3B82F6)
private val AccentGradientEnd = Color(0xFF6366F1)
private val ErrorColor = Color(0xFFEF4444)
private val SuccessColor = Color(0xFF10B981)

/**
 * The ViewModel is keyed by the whole route, so each route gets its own instance, as
 * BomDetailScreen does per BOM. The outcome of the last shipment action is kept outside the state
 * branches, because the view model reloads (and passes through Loading) before reporting it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContractContextScreen(
    route: ContractContextRoute,
    repository: DataRepository,
    onBack: () -> Unit,
    onOpenBom: (contractId: Long, bomId: Long, label: String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The factory lambda runs only when no ViewModel exists yet under this key, so for an existing
    // instance the route and repository passed later are not used.
    val viewModel: ContractContextViewModel = viewModel(key = "contract-context-$route") {
        ContractContextViewModel(route, repository)
    }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and it
    // shows the latest state again when collection resumes.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Only the next outcome replaces this message, and nothing in this code sets it back to null,
    // so an earlier message stays on screen through refreshes and reloads.
    var actionMessage by remember { mutableStateOf<String?>(null) }
    // fold turns the Result into one string: a success gives the fixed success text, and a failure
    // with message "timeout" gives "처리하지 못했습니다. timeout", or the text with nothing appended when
    // there is no message.
    val onOutcome = { result: Result<Unit> ->
        actionMessage = result.fold(
            onSuccess = { "처리되었습니다." },
            onFailure = { "처리하지 못했습니다. ${it.message ?: ""}" },
        )
    }
    val isDark = isSystemInDarkTheme()
    val bgStart = if (isDark) DarkBackgroundStart else LightBackgroundStart
    val bgEnd = if (isDark) DarkBackgroundEnd else LightBackgroundEnd
    val textPrimary = if (isDark) Color.White else Color(0xFF1F2937)

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(bgStart, bgEnd)))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        text = (uiState as? ContractContextUiState.Success)?.data?.contract?.contractName ?: "계약 정보",
                        color = textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "뒤로가기", tint = textPrimary)
                    }
                },
                actions = {
                    IconButton(onClick = { viewModel.loadContractContext() }) {
                        Icon(Icons.Default.Refresh, contentDescription = "새로고침", tint = textPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
            actionMessage?.let {
                Text(
                    it,
                    color = if (it == "처리되었습니다.") SuccessColor else ErrorColor,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }

            // state is a local val, so the smart casts to Error and Success hold inside their
            // branches.
            when (val state = uiState) {
                is ContractContextUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = AccentGradientStart)
                }
                is ContractContextUiState.Error -> ContractContextErrorState(
                    message = state.message,
                    onRetry = viewModel::loadContractContext,
                    onSearch = { managementNo, contractNo ->
                        viewModel.loadContractContextWithParams(managementNo = managementNo, contractNo = contractNo)
                    },
                )
                is ContractContextUiState.Success -> ContractContextContent(
                    data = state.data,
                    fallbackContractId = route.contractId,
                    onOpenBom = onOpenBom,
                    onFactoryCheck = { id, name, items -> viewModel.performFactoryCheck(id, name, items, onOutcome) },
                    onShipComplete = { id -> viewModel.performShipComplete(id, onOutcome) },
                    onSiteReceive = { id, name, items -> viewModel.performSiteReceive(id, name, items, onOutcome) },
                )
            }
        }
    }
}

/**
 * Lays out the loaded context top to bottom in one scrolling column; each list section shows its
 * own empty-text line instead of cards when its list is empty, and drawing cards are tappable only
 * when they have a viewerUrl, which is handed to BrowserLauncher.launchCustomTab.
 */
@Composable
private fun ContractContextContent(
    data: MobileContractContextResponse,
    fallbackContractId: Long?,
    onOpenBom: (contractId: Long, bomId: Long, label: String?) -> Unit,
    onFactoryCheck: (Long, String?, List<FactoryCheckItem>) -> Unit,
    onShipComplete: (Long) -> Unit,
    onSiteReceive: (Long, String?, List<SiteReceiveItem>) -> Unit,
) {
    val isDark = isSystemInDarkTheme()
    val textPrimary = if (isDark) Color.White else Color(0xFF1F2937)
    val textLabel = if (isDark) Color.Gray else Color(0xFF6B7280)
    val context = LocalContext.current
    val contract = data.contract
    // A contractId from the response takes precedence over the route's; when both are null, BOM
    // cards get no onClick and cannot be opened.
    val contractId = contract?.contractId ?: fallbackContractId
    // Only the codes are kept for the receipt cards' checks; their labels are looked up again per
    // code through actionLabel.
    val actionCodes = data.availableActions.map { it.actionCode }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        GlassCard {
            if (contract == null) {
                Text("계약 정보가 없습니다.", color = textLabel, fontSize = 14.sp)
            } else {
                Text(contract.contractName ?: contract.projectName ?: "-", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text("관리번호 ${contract.managementNo ?: "-"} · 계약번호 ${contract.contractNo ?: "-"}", color = textLabel, fontSize = 12.sp)
                Text("프로젝트 ${contract.projectName ?: "-"} · 납기 ${contract.deliveryLimit ?: "-"}", color = textLabel, fontSize = 12.sp)
                Text("현장 ${contract.siteAddress ?: "-"}", color = textLabel, fontSize = 12.sp)
                Text(
                    "품목 ${contract.itemName ?: "-"} · 규격 ${contract.itemSpec ?: "-"} · 수량 ${qty(contract.quantity)}",
                    color = textLabel, fontSize = 12.sp
                )
                // A blank or missing special note adds no line at all rather than an empty one.
                contract.specialNote?.takeIf { it.isNotBlank() }?.let { Text(it, color = textLabel, fontSize = 12.sp) }
            }
        }

        SectionTitle("BOM")
        if (data.bom.items.isEmpty()) Text("연결된 BOM이 없습니다.", color = textLabel, fontSize = 13.sp)
        data.bom.items.forEach { bom ->
            GlassCard(onClick = contractId?.let { id -> { onOpenBom(id, bom.bomId, bom.name) } }) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(bom.name ?: "BOM ${bom.bomId}", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    if (bom.isPrimary) BadgeView("대표", AccentGradientEnd)
                    // The raw status code is used as the badge text, untranslated.
                    bom.statusCode?.let { BadgeView(it, Color.Gray) }
                }
            }
        }

        SectionTitle("도면")
        if (data.drawings.items.isEmpty()) Text("연결된 도면이 없습니다.", color = textLabel, fontSize = 13.sp)
        data.drawings.items.forEach { drawing ->
            GlassCard(onClick = drawing.viewerUrl?.let { url -> { BrowserLauncher.launchCustomTab(context, url) } }) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(drawing.name ?: "도면 ${drawing.drawingFileId}", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    if (drawing.isPrimary) BadgeView("대표", AccentGradientEnd)
                }
            }
        }

        SectionTitle("마일스톤")
        if (data.milestones.items.isEmpty()) Text("마일스톤이 없습니다.", color = textLabel, fontSize = 13.sp)
        data.milestones.items.forEach { milestone ->
            GlassCard {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(milestone.name ?: "-", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    milestone.statusCode?.let { BadgeView(it, AccentGradientStart) }
                }
                Text("기한 ${milestone.dueDate ?: "-"} · 완료 ${milestone.completedAt ?: "-"}", color = textLabel, fontSize = 12.sp)
                milestone.directionMemo?.takeIf { it.isNotBlank() }?.let { Text(it, color = textLabel, fontSize = 12.sp) }
            }
        }

        SectionTitle("진행 메모")
        if (data.milestones.progressNotes.isEmpty()) Text("진행 메모가 없습니다.", color = textLabel, fontSize = 13.sp)
        data.milestones.progressNotes.forEach { note ->
            GlassCard {
                // The heading prefers the milestone name, then the work name; noteTypeName,
                // content and createdAt are printed directly, without fallbacks.
                Text(
                    "${note.milestoneName ?: note.workName ?: "-"} · ${note.noteTypeName}",
                    color = textLabel, fontSize = 12.sp
                )
                Text(note.content, color = textPrimary, fontSize = 14.sp)
                Text("${note.authorName ?: "-"} · ${note.createdAt}", color = textLabel, fontSize = 11.sp)
            }
        }

        SectionTitle("출고접수")
        if (data.shipmentReceipts.items.isEmpty()) Text("출고접수가 없습니다.", color = textLabel, fontSize = 13.sp)
        data.shipmentReceipts.items.forEach { receipt ->
            ShipmentReceiptCard(
                receipt = receipt,
                actionCodes = actionCodes,
                actionLabel = { code -> data.availableActions.firstOrNull { it.actionCode == code }?.label },
                onFactoryCheck = onFactoryCheck,
                onShipComplete = onShipComplete,
                onSiteReceive = onSiteReceive,
            )
        }
    }
}

/**
 * An action is offered when its code is in availableActions and the receipt's status is the one
 * it starts from. Quantity fields start from the planned (factory check) or shipped (site receive)
 * quantity; a field that does not parse is sent as null, and so is a blank manager name.
 */
@Composable
private fun ShipmentReceiptCard(
    receipt: ShipmentReceiptItemDto,
    actionCodes: List<String>,
    actionLabel: (String) -> String?,
    onFactoryCheck: (Long, String?, List<FactoryCheckItem>) -> Unit,
    onShipComplete: (Long) -> Unit,
    onSiteReceive: (Long, String?, List<SiteReceiveItem>) -> Unit,
) {
    val isDark = isSystemInDarkTheme()
    val textPrimary = if (isDark) Color.White else Color(0xFF1F2937)
    val textLabel = if (isDark) Color.Gray else Color(0xFF6B7280)
    // Each flag needs a different statusCode, so at most one of the three can be true for a
    // receipt at a time.
    val canFactoryCheck = "FACTORY_CHECK" in actionCodes && receipt.statusCode == "ISSUE_WAITING"
    val canShipComplete = "SHIP_COMPLETE" in actionCodes && receipt.statusCode == "FACTORY_CHECKED"
    val canSiteReceive = "SITE_RECEIVE" in actionCodes && receipt.statusCode == "SHIPPED"
    // First and second quantity field per item: checked/shipped for the factory check,
    // received/returned for the site receive.
    val firstQuantities = remember(receipt) {
        mutableStateMapOf<Long, String>().apply {
            receipt.items.forEach {
                // Example: for a site receive with shippedQuantity 5.0 the field starts at "5",
                // and for a factory check with plannedQuantity 2.5 it starts at "2.5"; a null
                // quantity starts empty because the fallback is "".
                put(it.shipmentReceiptItemId, qty(if (canSiteReceive) it.shippedQuantity else it.plannedQuantity, ""))
            }
        }
    }
    val secondQuantities = remember(receipt) {
        mutableStateMapOf<Long, String>().apply {
            receipt.items.forEach {
                // For the factory check the shipped field starts as the planned quantity, so
                // shipped defaults to planned; for the site receive the returned field starts at
                // "0".
                put(it.shipmentReceiptItemId, if (canSiteReceive) "0" else qty(it.plannedQuantity, ""))
            }
        }
    }
    // Empty by default, so unless the user types a name, the action sends null.
    var managerName by remember(receipt) { mutableStateOf("") }

    GlassCard {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Falls back to 출고접수 followed by the id when shipmentNo is missing; roundNo is printed
            // as it is, followed by 차.
            Text(
                "${receipt.shipmentNo ?: "출고접수 ${receipt.shipmentReceiptId}"} (${receipt.roundNo}차)",
                color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold
            )
            receipt.statusCode?.let { BadgeView(it, AccentGradientStart) }
        }
        Text(
            "공장 담당 ${receipt.factoryManagerName ?: "-"} · 현장 담당 ${receipt.siteManagerName ?: "-"}",
            color = textLabel, fontSize = 12.sp
        )
        receipt.items.forEach { item ->
            Spacer(Modifier.height(8.dp))
            Text(
                "${item.materialName ?: "-"} (${item.materialCode ?: "-"}) ${item.materialSpec ?: ""}",
                color = textPrimary, fontSize = 13.sp
            )
            // Every stage's quantity goes through qty, so a missing stage prints "-" and whole
            // numbers drop ".0"; unitCode is appended once, at the end.
            Text(
                "계획 ${qty(item.plannedQuantity)} · 공장확인 ${qty(item.factoryCheckedQuantity)} · " +
                    "출고 ${qty(item.shippedQuantity)} · 입고 ${qty(item.siteReceivedQuantity)} · " +
                    "반품 ${qty(item.returnedQuantity)} ${item.unitCode ?: ""}",
                color = textLabel, fontSize = 12.sp
            )
            // Quantity inputs appear only for the two actions that send quantities; ship complete
            // sends only the receipt id.
            if (canFactoryCheck || canSiteReceive) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = firstQuantities[item.shipmentReceiptItemId] ?: "",
                        onValueChange = { firstQuantities[item.shipmentReceiptItemId] = it },
                        label = { Text(if (canFactoryCheck) "공장확인 수량" else "입고 수량") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    OutlinedTextField(
                        value = secondQuantities[item.shipmentReceiptItemId] ?: "",
                        onValueChange = { secondQuantities[item.shipmentReceiptItemId] = it },
                        label = { Text(if (canFactoryCheck) "출고 수량" else "반품 수량") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        if (canFactoryCheck || canSiteReceive) {
            OutlinedTextField(
                value = managerName,
                onValueChange = { managerName = it },
                label = { Text(if (canFactoryCheck) "공장 담당자명" else "현장 담당자명") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // ifBlank turns an empty or whitespace-only name into null; it is recomputed on each
        // recomposition, so the click lambdas below hold the name as last typed.
        val name = managerName.ifBlank { null }
        if (canFactoryCheck) {
            ActionButton(actionLabel("FACTORY_CHECK") ?: "공장 출고 확인") {
                onFactoryCheck(receipt.shipmentReceiptId, name, receipt.items.map {
                    FactoryCheckItem(
                        it.shipmentReceiptItemId,
                        firstQuantities[it.shipmentReceiptItemId]?.toDoubleOrNull(),
                        secondQuantities[it.shipmentReceiptItemId]?.toDoubleOrNull(),
                    )
                })
            }
        }
        if (canShipComplete) {
            ActionButton(actionLabel("SHIP_COMPLETE") ?: "출고 완료") { onShipComplete(receipt.shipmentReceiptId) }
        }
        if (canSiteReceive) {
            ActionButton(actionLabel("SITE_RECEIVE") ?: "현장 입고 확인") {
                // Same mapping as for the factory check, except that the two fields carry the
                // received and returned quantities.
                onSiteReceive(receipt.shipmentReceiptId, name, receipt.items.map {
                    SiteReceiveItem(
                        it.shipmentReceiptItemId,
                        firstQuantities[it.shipmentReceiptItemId]?.toDoubleOrNull(),
                        secondQuantities[it.shipmentReceiptItemId]?.toDoubleOrNull(),
                    )
                })
            }
        }
    }
}

/**
 * Shown for any load failure: the message, a retry of the route, and the manual search by
 * management or contract number.
 */
@Composable
private fun ContractContextErrorState(
    message: String,
    onRetry: () -> Unit,
    onSearch: (managementNo: String, contractNo: String) -> Unit,
) {
    val isDark = isSystemInDarkTheme()
    val textPrimary = if (isDark) Color.White else Color(0xFF1F2937)
    // Plain remember, so the typed numbers are lost whenever the Error branch leaves composition
    // and comes back.
    var managementNo by remember { mutableStateOf("") }
    var contractNo by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        GlassCard {
            Text(message, color = textPrimary, fontSize = 14.sp, lineHeight = 20.sp)
            ActionButton("다시 시도", onRetry)
        }
        SectionTitle("계약 직접 조회")
        GlassCard {
            OutlinedTextField(
                value = managementNo,
                onValueChange = { managementNo = it },
                label = { Text("관리번호") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = contractNo,
                onValueChange = { contractNo = it },
                label = { Text("계약번호") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Both values go to the view model exactly as typed, so a field left empty is sent as
            // an empty string.
            ActionButton("조회") { onSearch(managementNo, contractNo) }
        }
    }
}

/**
 * Spacing is built in above and below the title, so callers place it directly after the previous
 * section's cards.
 */
@Composable
private fun SectionTitle(text: String) {
    Spacer(Modifier.height(14.dp))
    Text(text, color = AccentGradientStart, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(4.dp))
}

/**
 * The top padding separates the button from the fields above it; the action, retry and search
 * buttons all share this look.
 */
@Composable
private fun ActionButton(text: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.padding(top = 8.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = AccentGradientStart),
    ) {
        Text(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Whole quantities print without a decimal part, e.g. 3.0 -> "3"; null prints as the fallback.
 */
private fun qty(value: Double?, fallback: String = "-"): String = when {
    // Checked first, so value is smart-cast to non-null in the branches below.
    value == null -> fallback
    // toLong truncates toward zero, so 3.0 survives the round trip and 2.5 does not; a value
    // beyond the Long range is clamped, fails the test and prints through toString, e.g. 1e20 as
    // "1.0E20".
    value == value.toLong().toDouble() -> value.toLong().toString()
    else -> value.toString()
}
