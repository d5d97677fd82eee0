/*
 * Renders the login card and connects its fields and buttons to LoginViewModel. The screen
 * collects three flows from the view model: uiState, employeeId and password. Typing goes back
 * through the EmployeeIdChange and PasswordChange wrappers. Both the keyboard's Done action and
 * the button call login through Login wrappers. While uiState is Loading, both fields and the
 * button are disabled and the button shows a spinner. An Error state adds its message and a
 * confirm button that calls clearError.
 */
package kr.co.melvadex.work.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kr.co.melvadex.work.data.DataRepository

/**
 * Gradient endpoints for the full-screen background, picked by the system dark-theme setting in
 * the Box below.
 */
private val DarkBackgroundStart = Color(0xFF111827)
private val DarkBackgroundEnd = Color(0xFF1E1B4B)
private val LightBackgroundStart = Color(0xFFF3F4F6)
private val LightBackgroundEnd = Color(0xFFE5E7EB)
/**
 * Used as the login button's solid container colour, not as part of a gradient.
 */
private val AccentGradientStart = Color(0xFF3B82F6)
/**
 * Colour of the error message text under the password field.
 */
private val ErrorColor = Color(0xFFEF4444)

/**
 * Employee-ID / password form over LoginViewModel. A successful login flips the repository's
 * isLoggedIn, and MainNavigation then leaves this screen.
 */
@Composable
fun LoginScreen(
    repository: DataRepository,
    modifier: Modifier = Modifier,
    viewModel: LoginViewModel = viewModel { LoginViewModel(repository) },
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // screen picks up the latest values again when it returns.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val employeeId by viewModel.employeeId.collectAsStateWithLifecycle()
    val password by viewModel.password.collectAsStateWithLifecycle()
    // This single flag disables both text fields and the button, and swaps the button label for a
    // spinner.
    val isLoading = uiState is LoginUiState.Loading

    // One instance of each handler per view model, so recomposition hands the fields the same
    // callbacks.
    val onEmployeeIdChange = remember(viewModel) { EmployeeIdChange(viewModel) }
    val onPasswordChange = remember(viewModel) { PasswordChange(viewModel) }
    val onKeyboardLogin = remember(viewModel) { Login(viewModel) }
    // This is a separate Login instance from onKeyboardLogin; both call the same viewModel.login.
    val onButtonLogin = remember(viewModel) { Login(viewModel) }
    val onClearError = remember(viewModel) { ClearError(viewModel) }

    // These colours follow isSystemInDarkTheme, so a theme change recomposes the screen with the
    // other palette.
    val isDark = isSystemInDarkTheme()
    val textPrimary = if (isDark) Color.White else Color(0xFF1F2937)
    // Card fill and border colours, both given with partial alpha so the background gradient shows
    // through the card.
    val glassSurface = if (isDark) Color(0x1AFFFFFF) else Color(0xD9FFFFFF)
    val glassBorder = if (isDark) Color(0x1AFFFFFF) else Color(0x2B000000)

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        if (isDark) DarkBackgroundStart else LightBackgroundStart,
                        if (isDark) DarkBackgroundEnd else LightBackgroundEnd,
                    )
                )
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Applying fillMaxWidth before padding leaves 24dp of background on each side of the card.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp)
                .border(1.dp, glassBorder, RoundedCornerShape(16.dp)),
            colors = CardDefaults.cardColors(containerColor = glassSurface),
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("업무 시스템 로그인", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                // Disabled while loading, so the ID cannot change under a running login;
                // ImeAction.Next makes the keyboard's action key move focus on to the next field.
                OutlinedTextField(
                    value = employeeId,
                    onValueChange = onEmployeeIdChange,
                    label = { Text("사원 ID") },
                    singleLine = true,
                    enabled = !isLoading,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    modifier = Modifier.fillMaxWidth(),
                )
                // PasswordVisualTransformation masks only what is drawn; onValueChange still
                // receives the raw text. The Done key calls login, so submitting from the keyboard
                // takes the same path as the button.
                OutlinedTextField(
                    value = password,
                    onValueChange = onPasswordChange,
                    label = { Text("비밀번호") },
                    singleLine = true,
                    enabled = !isLoading,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onKeyboardLogin() }),
                    modifier = Modifier.fillMaxWidth(),
                )
                (uiState as? LoginUiState.Error)?.let { error ->
                    Text(error.message, color = ErrorColor, fontSize = 13.sp)
                    // Tapping this calls clearError; the message and this button exist only while
                    // uiState is Error.
                    TextButton(onClick = onClearError) { Text("확인") }
                }
                Spacer(Modifier.height(4.dp))
                // Disabled in Loading, so a second tap cannot start another login while one is
                // running.
                Button(
                    onClick = onButtonLogin,
                    enabled = !isLoading,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AccentGradientStart),
                ) {
                    // The 20dp spinner replaces the label inside the fixed 52dp-high button, so
                    // the button keeps its size.
                    if (isLoading) {
                        CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                    } else {
                        Text("로그인", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
