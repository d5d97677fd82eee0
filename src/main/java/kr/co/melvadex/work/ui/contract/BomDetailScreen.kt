/*
 * Shows the details of one BOM. The entry composable gets a view model keyed by contract and BOM,
 * collects its UI state, and picks one of three views: a loading spinner, an error card with a
 * retry button, or the content list. The content list is a summary header card followed by one
 * card per component, each indented by its level. The refresh action and the retry button both
 * call the view model's load, so every reload goes back through the same state flow. Each
 * composable reads the system theme itself to choose its colours, and the private helpers at the
 * end turn missing strings into dashes and doubles into short number text.
 */
package kr.co.melvadex.work.ui.contract

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import kr.co.melvadex.work.BomDetailRoute
import kr.co.melvadex.work.data.DataRepository
import kr.co.melvadex.work.data.remote.MobileBomDetailItemDto
import kr.co.melvadex.work.data.remote.MobileBomDetailResponse

/**
 * Background gradient stops. BomDetailScreen uses one start/end pair per theme, drawn top to
 * bottom.
 */
private val DarkBackgroundStart = Color(0xFF111827)
private val DarkBackgroundEnd = Color(0xFF1E1B4B)
private val LightBackgroundStart = Color(0xFFF3F4F6)
private val LightBackgroundEnd = Color(0xFFE5E7EB)

/**
 * Accent colours shared across the screen. AccentGradientStart colours the spinner, the retry
 * button and MATERIAL badges, and AccentGradientEnd colours ASSEMBLY badges. WarningColor marks
 * DRAFT status and unlinked-material icons.
 */
private val AccentGradientStart = Color(0xFF3B82F6)
private val AccentGradientEnd = Color(0xFF6366F1)
private val ErrorColor = Color(0xFFEF4444)
private val SuccessColor = Color(0xFF10B981)
private val WarningColor = Color(0xFFF59E0B)

/**
 * The view model key joins contractId and bomId, so each BOM route gets its own view model
 * instance instead of reusing one already created for another BOM. The factory lambda runs only
 * when no view model with that key exists yet.
 */
@Composable
fun BomDetailScreen(
    route: BomDetailRoute,
    repository: DataRepository,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: BomDetailViewModel = viewModel(
        key = "bom-detail-${route.contractId}-${route.bomId}",
    ) {
        // Runs only on first creation for this key. Later recompositions get the existing instance
        // back, along with its loaded state.
        BomDetailViewModel(route, repository)
    },
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Each new
    // state emission recomposes the when block below.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val isDark = isSystemInDarkTheme()
    val bgStart = if (isDark) DarkBackgroundStart else LightBackgroundStart
    val bgEnd = if (isDark) DarkBackgroundEnd else LightBackgroundEnd
    val textPrimary = if (isDark) Color.White else Color(0xFF1F2937)

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(bgStart, bgEnd)))
    ) {
        // The Column stacks the top bar above the state area, so the spinner and error boxes fill
        // only the space under the bar.
        Column(modifier = Modifier.fillMaxSize()) {
            // The container colour is transparent, so the gradient from the outer Box shows behind
            // the bar. A missing route title falls back to a fixed heading. The refresh action
            // calls load whatever the current state is, including while a load is already showing
            // the spinner.
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        text = route.title ?: "프로젝트 BOM 상세",
                        color = textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "뒤로가기",
                            tint = textPrimary,
                        )
                    }
                },
                actions = {
                    IconButton(onClick = { viewModel.load() }) {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = "새로고침",
                            tint = textPrimary,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                ),
            )

            // Binding the delegated uiState to a local lets each branch smart-cast it and read
            // message or data.
            when (val state = uiState) {
                is BomDetailUiState.Loading -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = AccentGradientStart)
                    }
                }

                is BomDetailUiState.Error -> {
                    // Retry passes the same load method that the refresh action calls, so both
                    // paths behave the same.
                    BomDetailErrorState(
                        message = state.message,
                        onRetry = viewModel::load,
                    )
                }

                is BomDetailUiState.Success -> {
                    BomDetailContent(detail = state.data)
                }
            }
        }
    }
}

@Composable
private fun BomDetailContent(detail: MobileBomDetailResponse) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header is always the first item, even when the BOM has no components, so the summary
        // stays visible above the empty message.
        item {
            BomDetailHeader(detail = detail)
        }

        // An empty item list turns into a single message item instead of an empty scroll area.
        if (detail.items.isEmpty()) {
            item {
                BomDetailEmptyMessage("BOM 구성품이 없습니다.")
            }
        } else {
            // bomItemId is used as the stable key, so row state follows the item across reloads.
            // LazyColumn requires keys to be unique, and two items with the same id would make it
            // fail.
            items(detail.items, key = { it.bomItemId }) { item ->
                BomDetailItemRow(item)
            }
        }
    }
}

@Composable
private fun BomDetailHeader(detail: MobileBomDetailResponse) {
    val isDark = isSystemInDarkTheme()
    val glassSurface = if (isDark) Color(0x1AFFFFFF) else Color(0xD9FFFFFF)
    val glassBorder = if (isDark) Color(0x1AFFFFFF) else Color(0x2B000000)
    val textColor = if (isDark) Color.White else Color(0xFF1F2937)
    val textSecondary = if (isDark) Color.LightGray else Color(0xFF4B5563)

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, glassBorder, RoundedCornerShape(16.dp)),
        colors = CardDefaults.cardColors(containerColor = glassSurface),
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the name column all the width the badge doesn't use, so long
                // model names wrap or ellipsize instead of pushing the badge out.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = orDash(detail.modelName),
                        color = textColor,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = orDash(detail.bomCode),
                        color = textSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The badge appears only when statusCode is non-null. It shows the original text,
                // but the colour is chosen from an uppercased copy in Locale.US, so case-mapping
                // rules of the device locale can't change the match. For example, "approved"
                // becomes "APPROVED" and is green, "draft" is amber, and any other value such as
                // "closed" is gray.
                detail.statusCode?.let { status ->
                    BadgeView(
                        status,
                        when (status.uppercase(Locale.US)) {
                            "DRAFT" -> WarningColor
                            "APPROVED", "CONFIRMED" -> SuccessColor
                            else -> Color.Gray
                        },
                    )
                }
            }

            Spacer(modifier = Modifier.height(14.dp))
            HorizontalDivider(thickness = 0.5.dp, color = glassBorder)
            Spacer(modifier = Modifier.height(14.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Three equal-weight boxes split the row evenly. The values come directly from the
                // response fields, so the component count is the server's itemCount, not the size
                // of the items list.
                BomMetricBox(label = "구성품", value = detail.itemCount.toString(), modifier = Modifier.weight(1f))
                BomMetricBox(label = "미연결", value = detail.unlinkedMaterialCount.toString(), modifier = Modifier.weight(1f))
                BomMetricBox(label = "버전", value = detail.versionNo.toString(), modifier = Modifier.weight(1f))
            }

            Spacer(modifier = Modifier.height(12.dp))
            // Capacity goes through formatNumber, so 5.0 shows as "5" and 12.5 as "12.5". A null
            // capacity shows "-" before the unit.
            Text(
                text = "모델코드 ${orDash(detail.modelCode)} · 용량 ${detail.capacityTon?.let { formatNumber(it) } ?: "-"}톤",
                color = textSecondary,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            // The apply dates are shown exactly as received, with no parsing or reformatting.
            // Either end can be "-" on its own.
            Text(
                text = "적용기간 ${detail.applyStartDate ?: "-"} ~ ${detail.applyEndDate ?: "-"}",
                color = textSecondary,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )

            // The spacer sits inside the let, so no gap is left when the memo is null or blank.
            detail.memo?.takeIf { it.isNotBlank() }?.let { memo ->
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = memo,
                    color = textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}

@Composable
private fun BomMetricBox(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    val isDark = isSystemInDarkTheme()
    val textColor = if (isDark) Color.White else Color(0xFF1F2937)
    val textSecondary = if (isDark) Color.LightGray else Color(0xFF4B5563)
    // Both themes use translucent white, with a much lower alpha in dark mode so the box stays
    // subtle on the dark card.
    val background = Color.White.copy(alpha = if (isDark) 0.08f else 0.55f)

    Column(
        modifier = modifier
            .background(background, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            color = textSecondary,
            fontSize = 11.sp,
        )
        Spacer(modifier = Modifier.height(3.dp))
        Text(
            text = value,
            color = textColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
fun BomDetailItemRow(item: MobileBomDetailItemDto) {
    val isDark = isSystemInDarkTheme()
    val glassSurface = if (isDark) Color(0x1AFFFFFF) else Color(0xD9FFFFFF)
    val glassBorder = if (isDark) Color(0x1AFFFFFF) else Color(0x2B000000)
    val textColor = if (isDark) Color.White else Color(0xFF1F2937)
    val textSecondary = if (isDark) Color.LightGray else Color(0xFF4B5563)
    val textLabel = if (isDark) Color.Gray else Color(0xFF6B7280)
    // levelNo is clamped to 0..6 and multiplied by 14 dp. Level 2 gives 28 dp, level 9 is capped
    // at 6 and gives 84 dp, and a negative level gives no indent.
    val indent = (item.levelNo.coerceIn(0, 6) * 14).dp

    // Inactive items get a fainter card. copy sets the surface alpha to 0.45 outright rather than
    // scaling the existing alpha.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, glassBorder, RoundedCornerShape(12.dp)),
        colors = CardDefaults.cardColors(
            containerColor = if (item.isActive) glassSurface else glassSurface.copy(alpha = 0.45f),
        ),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
        ) {
            // The indent spacer sits inside the card padding, so deeper levels narrow the text
            // column instead of shifting the whole card.
            Spacer(modifier = Modifier.width(indent))
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The badge text falls back from the type name to the type code, then to a
                        // generic label.
                        val typeLabel = item.itemTypeName ?: item.itemTypeCode ?: "품목"
                        // The colour comes from the type code, not from the displayed label. A
                        // null code or any code other than ASSEMBLY or MATERIAL is gray.
                        BadgeView(
                            typeLabel,
                            when (item.itemTypeCode?.uppercase(Locale.US)) {
                                "ASSEMBLY" -> AccentGradientEnd
                                "MATERIAL" -> AccentGradientStart
                                else -> Color.Gray
                            },
                        )
                        item.itemGroupName?.takeIf { it.isNotBlank() }?.let { group ->
                            Text(
                                text = group,
                                color = textLabel,
                                fontSize = 11.sp,
                            )
                        }
                    }

                    // The warning icon is added only for unlinked items. SpaceBetween keeps it
                    // against the right edge when it is present.
                    if (item.isMaterialUnlinked) {
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = "자재 미연결",
                            modifier = Modifier.size(18.dp),
                            tint = WarningColor,
                        )
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = item.itemName,
                    color = textColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 20.sp,
                )
                Spacer(modifier = Modifier.height(5.dp))
                // The material name falls back to sourceMaterialName and then to a dash. The code
                // and the name fall back independently, so one can be "-" while the other is
                // shown.
                Text(
                    text = "자재 ${orDash(item.materialCode)} · ${item.materialName ?: item.sourceMaterialName ?: "-"}",
                    color = textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
                // formatQuantity adds the unit only when unitCode has text. For example, 2.5 and
                // "EA" give "2.5 EA", and 3.0 with a null unit gives "3".
                Text(
                    text = "규격 ${orDash(item.spec)} · 수량 ${formatQuantity(item.quantity, item.unitCode)}",
                    color = textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )

                // listOfNotNull drops missing or blank parts before joining. For example, process
                // "A", no location and refBomId 7 give "공정 A · 참조 BOM 7". If every part is
                // missing, the result is empty and the line is skipped.
                val detailLine = listOfNotNull(
                    item.processLevelName?.takeIf { it.isNotBlank() }?.let { "공정 $it" },
                    item.locationName?.takeIf { it.isNotBlank() }?.let { "위치 $it" },
                    item.refBomId?.let { "참조 BOM $it" },
                ).joinToString(" · ")
                if (detailLine.isNotBlank()) {
                    Text(
                        text = detailLine,
                        color = textLabel,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }

                // Up to two memos are joined with " / ". Blank entries are dropped first, so a
                // lone memo2 shows without a leading separator.
                val memo = listOfNotNull(
                    item.memo1?.takeIf { it.isNotBlank() },
                    item.memo2?.takeIf { it.isNotBlank() },
                ).joinToString(" / ")
                if (memo.isNotBlank()) {
                    Spacer(modifier = Modifier.height(5.dp))
                    Text(
                        text = memo,
                        color = textLabel,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
        }
    }
}

/**
 * Centers a card showing the error message and a retry button. onRetry is called on each tap,
 * without debouncing.
 */
@Composable
private fun BomDetailErrorState(
    message: String,
    onRetry: () -> Unit,
) {
    val isDark = isSystemInDarkTheme()
    val glassSurface = if (isDark) Color(0x1AFFFFFF) else Color(0xD9FFFFFF)
    val glassBorder = if (isDark) Color(0x1AFFFFFF) else Color(0x2B000000)
    val textColor = if (isDark) Color.White else Color(0xFF1F2937)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, glassBorder, RoundedCornerShape(16.dp)),
            colors = CardDefaults.cardColors(containerColor = glassSurface),
        ) {
            Column(
                modifier = Modifier.padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = "오류",
                    modifier = Modifier.size(42.dp),
                    tint = ErrorColor,
                )
                Spacer(modifier = Modifier.height(14.dp))
                Text(
                    text = message,
                    color = textColor,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
                Spacer(modifier = Modifier.height(18.dp))
                Button(
                    onClick = onRetry,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AccentGradientStart,
                    ),
                ) {
                    Text(
                        text = "다시 시도",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Public and full-width with vertical padding, so it fits as a LazyColumn item under the header.
 */
@Composable
fun BomDetailEmptyMessage(message: String) {
    val isDark = isSystemInDarkTheme()
    val textLabel = if (isDark) Color.Gray else Color(0xFF6B7280)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = message,
            color = textLabel,
            fontSize = 14.sp,
        )
    }
}

/**
 * Uses formatNumber for the numeric part, then appends the unit after a single space when one is
 * present.
 */
private fun formatQuantity(value: Double, unitCode: String?): String {
    val formatted = formatNumber(value)
    return if (unitCode.isNullOrBlank()) formatted else "$formatted $unitCode"
}

/**
 * A value equal to its Long truncation prints as an integer, so 3.0 gives "3". Other values are
 * rounded to three decimals, then trailing zeros and a trailing dot are trimmed: 1.25 gives
 * "1.250" and then "1.25", and 2.9999 gives "3.000" and then "3". Locale.US keeps the decimal
 * separator as a dot, which the trimEnd('.') step depends on.
 */
private fun formatNumber(value: Double): String {
    val whole = value.toLong()
    return if (value == whole.toDouble()) {
        whole.toString()
    } else {
        "%.3f".format(Locale.US, value).trimEnd('0').trimEnd('.')
    }
}

/**
 * Null, empty and whitespace-only strings all become "-". Any other string is returned unchanged,
 * including surrounding spaces.
 */
private fun orDash(value: String?): String = if (value.isNullOrBlank()) "-" else value
