/*
 * Renders the material marking tab as one LazyColumn driven by MaterialMarkingViewModel.uiState.
 * The column holds a header with refresh, the marker card, any error, the prepared message, and
 * the project search and list. Once a project is chosen, it also holds the project's BOM search
 * and item list. User actions flow back through a MarkingScreenActions bundle of the view model's
 * methods. Project search reaches the view model only through the search icon or keyboard search
 * key. The BOM search, by contrast, filters state.bomItems locally on each recomposition.
 */
package kr.co.melvadex.work.ui.marking

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kr.co.melvadex.work.ui.GlassCard

/**
 * Background gradient endpoints for dark and light themes.
 */
private val DarkBackgroundStart = Color(0xFF111827)
private val DarkBackgroundEnd = Color(0xFF1E1B4B)
private val LightBackgroundStart = Color(0xFFF3F4F6)
private val LightBackgroundEnd = Color(0xFFE5E7EB)

/**
 * Accent for the description line, spinners, and the primary button unless the button is a stop.
 */
private val AccentGradientStart = Color(0xFF3B82F6)
private val ErrorColor = Color(0xFFEF4444)
/**
 * Colour of the "마킹기 연결됨" label while the marker is connected.
 */
private val SuccessColor = Color(0xFF10B981)

/**
 * 재료 마킹 탭: 프로젝트 검색과 선택, BOM 품목 검색과 선택, 마킹기 연결 상태와 기본 버튼
 * (markingAction), 준비된 메시지 요약. The BOM search filters the loaded items on the screen.
 */
@Composable
fun MaterialMarkingScreen(viewModel: MaterialMarkingViewModel, modifier: Modifier) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Bound method references to the view model, gathered so MarkerCard and the rows share one
    // parameter instead of ten.
    val actions = MarkingScreenActions(
        onRefresh = viewModel::refresh,
        onProjectSearchChange = viewModel::updateProjectSearch,
        onProjectSearch = viewModel::loadProjects,
        onProjectSelect = viewModel::selectProject,
        onBomSearchChange = viewModel::updateBomSearch,
        onBomSelect = viewModel::selectBomItem,
        onConnectOrDisconnect = viewModel::connectOrDisconnectMarker,
        onPrepare = viewModel::prepareSelectedItem,
        onStart = viewModel::startPrinting,
        onStop = viewModel::stopPrinting,
    )
    val isDark = isSystemInDarkTheme()
    val textPrimary = if (isDark) Color.White else Color(0xFF1F2937)
    val textSecondary = if (isDark) Color.LightGray else Color(0xFF4B5563)
    // Local BOM filter: a blank search keeps every item. Otherwise the trimmed text must appear,
    // ignoring case, in itemName, bomName, markingText or spec, with a null spec counting as
    // empty. For example, the search " bolt " keeps an item named "Hex BOLT" and drops one whose
    // four fields never contain "bolt".
    val bomItems = state.bomItems.filter { item ->
        state.bomSearch.isBlank() || listOf(item.itemName, item.bomName, item.markingText, item.spec.orEmpty())
            .any { it.contains(state.bomSearch.trim(), ignoreCase = true) }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    if (isDark) listOf(DarkBackgroundStart, DarkBackgroundEnd) else listOf(LightBackgroundStart, LightBackgroundEnd)
                )
            )
    ) {
        // A lazy list, so rows are composed as they scroll in; the optional sections below add or
        // drop items depending on state.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("재료 마킹", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                        Text("프로젝트 BOM 품목의 마킹 내용을 TIJ 마킹기로 전송합니다.", color = AccentGradientStart, fontSize = 12.sp)
                    }
                    IconButton(onClick = actions.onRefresh) {
                        Icon(Icons.Default.Refresh, contentDescription = "새로고침", tint = textPrimary)
                    }
                }
            }
            // The marker card always shows, whatever the project selection.
            item { MarkerCard(state = state, actions = actions) }
            // An error line is added only while errorMessage is non-null.
            state.errorMessage?.let { error ->
                item { Text(error, color = ErrorColor, fontSize = 13.sp) }
            }
            // Summary of the message prepared for printing; bomItem may be null, and then its name
            // and marking text print as "-".
            state.selectedMessage?.let { message ->
                item {
                    GlassCard {
                        Text("준비된 메시지", color = textSecondary, fontSize = 12.sp)
                        Text(message.messageName, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(
                            text = "${message.bomItem?.itemName ?: "-"} · ${message.bomItem?.markingText ?: "-"} · 구성요소 ${message.components.size}개",
                            color = textSecondary,
                            fontSize = 12.sp,
                        )
                        message.projectUrl?.let { Text(it, color = textSecondary, fontSize = 11.sp) }
                    }
                }
            }
            // Typing only updates projectSearch; projects load when loadProjects runs from the
            // search icon or the keyboard's search key.
            item {
                SearchField(
                    value = state.projectSearch,
                    label = "프로젝트 검색",
                    onValueChange = actions.onProjectSearchChange,
                    onSearch = actions.onProjectSearch,
                )
            }
            item {
                // While projects load, this text replaces the count, and the list already in state
                // stays below it.
                Text(
                    text = if (state.isLoadingProjects) "프로젝트를 불러오는 중…" else "프로젝트 ${state.projectTotalCount}건",
                    color = textSecondary,
                    fontSize = 12.sp,
                )
            }
            // contractId is the lazy key, so it must be unique within projects; a row is
            // highlighted when its contractId matches the selected project's.
            items(state.projects, key = { it.contractId }) { project ->
                GlassCard(
                    selected = project.contractId == state.selectedProject?.contractId,
                    onClick = { actions.onProjectSelect(project.contractId) },
                ) {
                    Text(project.projectName, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(
                        text = "${project.managementNo ?: "-"} · ${project.contractNo ?: "-"} · ${project.customerName ?: "-"}",
                        color = textSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
            // The BOM heading, search field and items exist only after a project is selected.
            state.selectedProject?.let { project ->
                item {
                    Spacer(Modifier.height(6.dp))
                    Text("${project.projectName} BOM 품목", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                item {
                    // No search action is needed, because filtering already happens live in
                    // bomItems above.
                    SearchField(
                        value = state.bomSearch,
                        label = "품목 검색",
                        onValueChange = actions.onBomSearchChange,
                        onSearch = {},
                    )
                }
                // The spinner sits above the list, and whatever bomItems already holds still
                // renders under it.
                if (state.isLoadingBom) {
                    item { CircularProgressIndicator(color = AccentGradientStart) }
                }
                // Iterates the filtered list keyed by bomItemId, which must therefore be unique
                // among the shown items.
                items(bomItems, key = { it.bomItemId }) { item ->
                    GlassCard(
                        selected = item.bomItemId == state.selectedBomItemId,
                        onClick = { actions.onBomSelect(item.bomItemId) },
                    ) {
                        Row {
                            // Indents by tree depth, clamped to 0..6 levels at 14dp each. For
                            // example, depth 2 gives 28dp, depth 9 gives 84dp, and a negative
                            // depth gives 0dp.
                            Spacer(Modifier.width((item.depth.coerceIn(0, 6) * 14).dp))
                            Column {
                                Text(item.itemName, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                Text(
                                    text = "${item.bomName} · 규격 ${item.spec ?: "-"} · 마킹 ${item.markingText}",
                                    color = textSecondary,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the connection and print status and one primary button. markingAction(state) picks the
 * action, label, description, enabled flag and whether to show a spinner. The when below then maps
 * each MarkingPrimaryAction to its handler.
 */
@Composable
private fun MarkerCard(state: MaterialMarkingUiState, actions: MarkingScreenActions) {
    val isDark = isSystemInDarkTheme()
    val textPrimary = if (isDark) Color.White else Color(0xFF1F2937)
    val textSecondary = if (isDark) Color.LightGray else Color(0xFF4B5563)
    val marker = state.marker
    val connection = marker.connection
    val action = markingAction(state)

    GlassCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (connection.isConnected) "마킹기 연결됨" else "마킹기 미연결",
                    color = if (connection.isConnected) SuccessColor else textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Joins whichever labels are non-null; when both are null, the joined string is
                // empty and "-" shows.
                Text(
                    text = listOfNotNull(connection.driverLabel, connection.deviceLabel).joinToString(" · ").ifBlank { "-" },
                    color = textSecondary,
                    fontSize = 12.sp,
                )
            }
            // Disconnect is offered only while connected, and it uses the same handler as the
            // CONNECT primary action.
            if (connection.isConnected) {
                TextButton(onClick = actions.onConnectOrDisconnect) { Text("연결 해제") }
            }
        }
        // Connection status always shows; the connection error and the print status follow only
        // when present.
        Text(connection.statusMessage, color = textSecondary, fontSize = 12.sp)
        connection.errorMessage?.let { Text(it, color = ErrorColor, fontSize = 12.sp) }
        marker.statusMessage?.let {
            // Red only when marker.isError is set.
            Text(it, color = if (marker.isError) ErrorColor else textSecondary, fontSize = 12.sp)
        }
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = when (action.action) {
                MarkingPrimaryAction.CONNECT -> actions.onConnectOrDisconnect
                MarkingPrimaryAction.PREPARE -> actions.onPrepare
                MarkingPrimaryAction.START -> actions.onStart
                MarkingPrimaryAction.STOP -> actions.onStop
            },
            enabled = action.enabled,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (action.action == MarkingPrimaryAction.STOP) ErrorColor else AccentGradientStart,
            ),
        ) {
            // The spinner sits before the label rather than replacing it.
            if (action.showProgress) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            Text(action.label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        // The description comes from markingAction and explains the current primary action.
        Text(action.description, color = textSecondary, fontSize = 12.sp)
    }
}

/**
 * A text field whose search icon and keyboard search key both call onSearch, while typing only
 * calls onValueChange.
 */
@Composable
private fun SearchField(
    value: String,
    label: String,
    onValueChange: (String) -> Unit,
    onSearch: () -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        trailingIcon = {
            IconButton(onClick = onSearch) { Icon(Icons.Default.Search, contentDescription = label) }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
    )
}
