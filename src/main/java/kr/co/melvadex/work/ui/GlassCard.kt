/*
 * Draws a full-width Material card whose fill and border colours follow the system dark theme and
 * which stacks the caller's content in a padded Column.
 */
package kr.co.melvadex.work.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Each UI file keeps its own private copy of this accent, so changing it here changes only the
 * border of a selected card.
 */
private val AccentGradientStart = Color(0xFF3B82F6)

/**
 * The translucent card of the work screens, as SettingsScreen draws its cards. A null onClick
 * leaves the card untappable; a selected card gets the accent border.
 */
@Composable
internal fun GlassCard(
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val isDark = isSystemInDarkTheme()
    val glassSurface = if (isDark) Color(0x1AFFFFFF) else Color(0xD9FFFFFF)
    val glassBorder = if (isDark) Color(0x1AFFFFFF) else Color(0x2B000000)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .border(if (selected) 2.dp else 1.dp, if (selected) AccentGradientStart else glassBorder, RoundedCornerShape(12.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        colors = CardDefaults.cardColors(containerColor = glassSurface),
    ) {
        Column(modifier = Modifier.padding(14.dp)) { content() }
    }
}
