/*
 * Lays out a single-line text field and a search button in one row. The field is fully controlled:
 * it shows only the keyword the caller passes back after onKeywordChange, and the button only
 * calls onSearch, so the caller decides what to search.
 */
package kr.co.melvadex.work.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val AccentGradientStart = Color(0xFF3B82F6)

/**
 * The keyword field with its 조회 button, as the contract search and the contacts list show it.
 */
@Composable
internal fun KeywordSearchRow(
    keyword: String,
    onKeywordChange: (String) -> Unit,
    label: String,
    onSearch: () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(
            value = keyword,
            onValueChange = onKeywordChange,
            label = { Text(label) },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        Button(
            onClick = onSearch,
            colors = ButtonDefaults.buttonColors(containerColor = AccentGradientStart),
        ) {
            Text("조회", color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}
