/*
 * Runs a keyword search over contracts and shows the outcome as a spinner, an error line, an empty
 * notice or a list of contract rows. One shared search lambda drives every query. It sets the
 * loading flag, cancels the previous job, and launches the repository call in the composition's
 * coroutine scope. It then stores the returned Result, which the result area reads on
 * recomposition. The first composition runs the search once with the empty keyword. Tapping a row
 * navigates to that contract's context route with source set to list.
 */
package kr.co.melvadex.work.ui.project

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kr.co.melvadex.work.ContractContextRoute
import kr.co.melvadex.work.data.DataRepository
import kr.co.melvadex.work.data.remote.ContractListResponse
import kr.co.melvadex.work.ui.KeywordSearchRow
import kr.co.melvadex.work.ui.main.ContractRow

private val DarkBackgroundStart = Color(0xFF111827)
private val DarkBackgroundEnd = Color(0xFF1E1B4B)
private val LightBackgroundStart = Color(0xFFF3F4F6)
private val LightBackgroundEnd = Color(0xFFE5E7EB)

private val AccentGradientStart = Color(0xFF3B82F6)
private val ErrorColor = Color(0xFFEF4444)

/**
 * Keyword search of the contracts. The first page loads without a keyword; a blank keyword is
 * sent as null, which lists every contract again.
 */
@Composable
fun ProjectSearchScreen(
    repository: DataRepository,
    onNavigate: (NavKey) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Colors follow the system dark-theme setting on every recomposition, so a theme switch swaps
    // the gradient and text colors without touching the search state.
    val isDark = isSystemInDarkTheme()
    val bgStart = if (isDark) DarkBackgroundStart else LightBackgroundStart
    val bgEnd = if (isDark) DarkBackgroundEnd else LightBackgroundEnd
    val textPrimary = if (isDark) Color.White else Color(0xFF1F2937)
    val textLabel = if (isDark) Color.Gray else Color(0xFF6B7280)

    val scope = rememberCoroutineScope()
    var keyword by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // Holds the last finished search. Null means no search has completed yet, and the result area
    // then shows nothing.
    var result by remember { mutableStateOf<Result<ContractListResponse>?>(null) }
    // A new search cancels the one before it, so a late older answer cannot replace the newer one.
    var searchJob by remember { mutableStateOf<Job?>(null) }
    // Loading is set before the old job is cancelled, and only the newest job is left to clear it.
    // A cancelled job stopped at its suspension point never reaches its own loading = false line.
    val search = {
        loading = true
        searchJob?.cancel()
        searchJob = scope.launch {
            // The keyword is read inside the coroutine, so it is the value when the job starts. A
            // keyword of only spaces, such as "  ", also becomes null and lists every contract.
            result = repository.listContracts(keyword.ifBlank { null })
            loading = false
        }
    }
    // Keyed on Unit, so the first search runs once when the screen enters composition and not
    // again on recomposition.
    LaunchedEffect(Unit) { search() }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(bgStart, bgEnd)))
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Text("계약 검색", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(12.dp))
            KeywordSearchRow(keyword, { keyword = it }, label = "검색어", onSearch = { search() })
            Spacer(Modifier.height(12.dp))

            // The branch order matters. Loading wins over any older result, a null result shows
            // nothing, and response is null only when the stored Result is a failure.
            val response = result?.getOrNull()
            when {
                loading -> CircularProgressIndicator(color = AccentGradientStart)
                result == null -> Unit
                // The failure's message is appended when there is one; with no message only the
                // fixed text is shown.
                response == null -> Text(
                    "계약 목록을 불러오지 못했습니다. ${result?.exceptionOrNull()?.message ?: ""}",
                    color = ErrorColor, fontSize = 14.sp
                )
                response.items.isEmpty() -> Text("검색 결과가 없습니다.", color = textLabel, fontSize = 14.sp)
                else -> {
                    // The count shown is the response's totalCount, which need not equal the
                    // number of rows in items.
                    Text("검색 결과 ${response.totalCount}건", color = textLabel, fontSize = 12.sp)
                    response.items.forEach { item ->
                        ContractRow(item) { onNavigate(ContractContextRoute(contractId = item.contractId, source = "list")) }
                    }
                }
            }
        }
    }
}
