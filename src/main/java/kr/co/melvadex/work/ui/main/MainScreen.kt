/*
 * Builds the main screen from two independent loads in MainScreenViewModel. workStatusState drives
 * the summary counts and the milestone and shipment-receipt rows. contractListState drives the
 * contract list below them. Each section switches on its own sealed state, so one section can show
 * a spinner or a retry box while the other is already filled. Rows call the local open lambda,
 * which wraps a contract id in a ContractContextRoute and hands it to onNavigate. ContractRow and
 * ErrorBox are the shared row and retry building blocks.
 */
package kr.co.melvadex.work.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavKey
import kr.co.melvadex.work.ContractContextRoute
import kr.co.melvadex.work.data.DataRepository
import kr.co.melvadex.work.data.remote.ContractListItemDto
import kr.co.melvadex.work.ui.GlassCard

/**
 * Background gradient endpoints, chosen by isSystemInDarkTheme in MainScreen.
 */
private val DarkBackgroundStart = Color(0xFF111827)
private val DarkBackgroundEnd = Color(0xFF1E1B4B)
private val LightBackgroundStart = Color(0xFFF3F4F6)
private val LightBackgroundEnd = Color(0xFFE5E7EB)

/**
 * Colour for spinners, section headings and the retry button.
 */
private val AccentGradientStart = Color(0xFF3B82F6)
private val ErrorColor = Color(0xFFEF4444)

/**
 * Work status (summaries and lists) and the contract list. Every tap opens the contract screen of
 * the tapped row's contract.
 */
@Composable
fun MainScreen(
    repository: DataRepository,
    onNavigate: (NavKey) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The factory runs only when no MainScreenViewModel exists yet for the current
    // ViewModelStoreOwner, so a repository passed on later calls is not used again.
    val viewModel: MainScreenViewModel = viewModel { MainScreenViewModel(repository) }
    val workStatus by viewModel.workStatusState.collectAsStateWithLifecycle()
    val contracts by viewModel.contractListState.collectAsStateWithLifecycle()
    val isDark = isSystemInDarkTheme()
    val bgStart = if (isDark) DarkBackgroundStart else LightBackgroundStart
    val bgEnd = if (isDark) DarkBackgroundEnd else LightBackgroundEnd
    val textPrimary = if (isDark) Color.White else Color(0xFF1F2937)
    val textLabel = if (isDark) Color.Gray else Color(0xFF6B7280)
    // Every navigation from this screen tags the route with source "list", whichever section the
    // tapped row came from.
    val open = { contractId: Long -> onNavigate(ContractContextRoute(contractId = contractId, source = "list")) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(bgStart, bgEnd)))
    ) {
        // This is a plain scrolling Column, not a lazy list, so every milestone, receipt and
        // contract row is composed at once.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Text("업무 현황", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(12.dp))
            // Binding state in the when lets the Error and Success branches read their fields
            // through smart casts.
            when (val state = workStatus) {
                is WorkStatusUiState.Loading -> CircularProgressIndicator(color = AccentGradientStart)
                is WorkStatusUiState.Error -> ErrorBox(state.message, viewModel::loadWorkStatus)
                is WorkStatusUiState.Success -> {
                    val m = state.data.milestoneSummary
                    val s = state.data.shipmentReceiptSummary
                    // One card of counts; each value is interpolated as given, and nothing is
                    // summed or checked here.
                    GlassCard {
                        Text(
                            "마일스톤 전체 ${m.totalCount} · 미착수 ${m.notStartedCount} · 진행 ${m.inProgressCount} · " +
                                "완료 ${m.completedCount} · 이슈 ${m.issueCount} · 지연 ${m.overdueCount}",
                            color = textPrimary, fontSize = 13.sp
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "출고접수 전체 ${s.totalCount} · 작성 ${s.draftCount} · 출고대기 ${s.issueWaitingCount} · " +
                                "공장확인 ${s.factoryCheckedCount} · 출고완료 ${s.shippedCount} · " +
                                "입고대기 ${s.siteReceiveWaitingCount} · 입고완료 ${s.siteReceivedCount}",
                            color = textPrimary, fontSize = 13.sp
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Text("마일스톤", color = AccentGradientStart, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // contractId is passed straight to open with no null check, so every milestone
                    // row navigates.
                    state.data.milestones.forEach { item ->
                        GlassCard(onClick = { open(item.contractId) }) {
                            Text(item.name ?: "-", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            // Falls back from contractName to projectName to "-". For example,
                            // contractName null, projectName "P", statusCode null and dueDate "D"
                            // gives "P · - · 기한 D".
                            Text(
                                "${item.contractName ?: item.projectName ?: "-"} · ${item.statusCode ?: "-"} · 기한 ${item.dueDate ?: "-"}",
                                color = textLabel, fontSize = 12.sp
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Text("출고접수", color = AccentGradientStart, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    state.data.shipmentReceipts.forEach { item ->
                        // A receipt without a contract id has nowhere to go, so it is not clickable.
                        GlassCard(onClick = item.contractId?.let { id -> { open(id) } }) {
                            // roundNo has no fallback; for example, shipmentNo null with roundNo 2
                            // gives "- (2차)".
                            Text(
                                "${item.shipmentNo ?: "-"} (${item.roundNo}차)",
                                color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold
                            )
                            Text(
                                "${item.contractName ?: item.projectName ?: "-"} · ${item.statusCode ?: "-"}",
                                color = textLabel, fontSize = 12.sp
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            // The contract list state is separate from work status, so this section can still be
            // loading or failed after the section above has succeeded.
            when (val state = contracts) {
                is ContractListUiState.Loading -> CircularProgressIndicator(color = AccentGradientStart)
                is ContractListUiState.Error -> ErrorBox(state.message) { viewModel.loadContracts() }
                is ContractListUiState.Success -> {
                    // The count in the heading comes from totalCount, not from counting the rows
                    // drawn below.
                    Text(
                        "계약 목록 (${state.totalCount})",
                        color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold
                    )
                    // With no items, the heading still shows, followed by this empty-list text.
                    if (state.items.isEmpty()) {
                        Text("계약이 없습니다.", color = textLabel, fontSize = 14.sp)
                    }
                    state.items.forEach { item -> ContractRow(item) { open(item.contractId) } }
                }
            }
        }
    }
}

/** One contract of a list, as the main screen and the search show it. */
@Composable
internal fun ContractRow(item: ContractListItemDto, onClick: () -> Unit) {
    // The row reads the theme itself, so callers pass only the item and the click handler.
    val isDark = isSystemInDarkTheme()
    val textPrimary = if (isDark) Color.White else Color(0xFF1F2937)
    val textLabel = if (isDark) Color.Gray else Color(0xFF6B7280)
    GlassCard(onClick = onClick) {
        // The title falls back from contractName to projectName to "-", the same order the
        // milestone rows use.
        Text(
            item.contractName ?: item.projectName ?: "-",
            color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold
        )
        // Every nullable field prints as "-", so each row always has three text lines.
        Text(
            "관리번호 ${item.managementNo ?: "-"} · 계약번호 ${item.contractNo ?: "-"}",
            color = textLabel, fontSize = 12.sp
        )
        Text(
            "${item.customerName ?: "-"} · ${item.contractStatusCode ?: "-"}",
            color = textLabel, fontSize = 12.sp
        )
    }
}

/**
 * Shows error text with a retry button; the caller decides what retry reloads, either the work
 * status or the contract list.
 */
@Composable
private fun ErrorBox(message: String, onRetry: () -> Unit) {
    Column {
        Text(message, color = ErrorColor, fontSize = 14.sp)
        Button(
            onClick = onRetry,
            colors = ButtonDefaults.buttonColors(containerColor = AccentGradientStart),
        ) {
            Text("다시 시도", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
