/*
 * Draws a small card with one status line and one button, both derived from a MarkerPrintUiState.
 * While connected, the button calls onStop; otherwise it calls onConnect. The button is disabled
 * once a stop has been requested, or while a connection permission is pending.
 */
package kr.co.melvadex.work.ui.marking

import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Floating control shown over other screens while the marker is busy or owes a stop: the status
 * text and "정지", or "연결" while the marker is disconnected (a stop can only go out once connected).
 */
@Composable
fun MarkerStopControl(
    marker: MarkerPrintUiState,
    onStop: () -> Unit,
    onConnect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val isDark = isSystemInDarkTheme()
    val glassBorder = if (isDark) Color(0x1AFFFFFF) else Color(0x2B000000)
    // This flag decides the button's label, its colour, and which callback it calls.
    val connected = marker.connection.isConnected

    Card(
        modifier = modifier.border(1.dp, glassBorder, RoundedCornerShape(16.dp)),
        colors = CardDefaults.cardColors(containerColor = if (isDark) Color(0xFF1E1B4B) else Color.White),
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The print status message takes priority; when it is null, the connection's status
            // message shows instead.
            Text(
                text = marker.statusMessage ?: marker.connection.statusMessage,
                color = if (marker.isError) Color(0xFFEF4444) else if (isDark) Color.White else Color(0xFF1F2937),
                fontSize = 12.sp,
                modifier = Modifier.widthIn(max = 200.dp),
            )
            Spacer(Modifier.width(10.dp))
            // Disabled while stopRequested is true, so repeated taps cannot call onStop again.
            // Also disabled while isPermissionPending, so a second connect cannot start while one
            // is waiting.
            Button(
                onClick = if (connected) onStop else onConnect,
                enabled = !marker.stopRequested && !marker.connection.isPermissionPending,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (connected) Color(0xFFEF4444) else Color(0xFF3B82F6),
                ),
            ) {
                Text(if (connected) "정지" else "연결", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }
}
