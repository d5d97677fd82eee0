/*
 * Builds the settings screen: a scrolling column over a theme-dependent gradient, with cards for
 * the signed-in user and their permission codes, fixed system rows, push-notification controls and
 * a logout button. User data comes from repository.userData, collected as lifecycle-aware state
 * that starts as null, so fallback texts show until a value arrives or when there is no user.
 * Notification state is two remembered values, a permission flag and a token status string. After
 * first composition, only the permission launcher callback and the retry button change them, and
 * each sets "등록 중..." before a coroutine replaces it with the returned string.
 */
package kr.co.melvadex.work.ui.settings

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import kr.co.melvadex.work.data.DataRepository
import kr.co.melvadex.work.data.local.SessionManager
import kr.co.melvadex.work.notifications.isNotificationPermissionGranted
import kr.co.melvadex.work.notifications.requiresRuntimeNotificationPermission

/**
 * Gradient endpoints for the screen background, picked per system theme inside SettingsScreen; the
 * dark pair runs into a dark indigo.
 */
private val DarkBackgroundStart = Color(0xFF111827)
private val DarkBackgroundEnd   = Color(0xFF1E1B4B)
private val LightBackgroundStart = Color(0xFFF3F4F6)
private val LightBackgroundEnd   = Color(0xFFE5E7EB)

/**
 * The accent pair fills the avatar tile, and AccentGradientStart alone colours labels, chips,
 * buttons and status text throughout the screen.
 */
private val AccentGradientStart = Color(0xFF3B82F6)
private val AccentGradientEnd   = Color(0xFF6366F1) // 인디고

/**
 * Needs a DataRepository for userData and logout; modifier applies only to the outer gradient Box,
 * while the inner Column uses its own full-size, scrollable modifier.
 */
@Composable
fun SettingsScreen(
    repository: DataRepository,
    modifier: Modifier = Modifier
) {
    // Theme is read from the system setting on every composition, so switching the device theme
    // recolours the screen without any app state.
    val isDark = isSystemInDarkTheme()
    val bgStart = if (isDark) DarkBackgroundStart else LightBackgroundStart
    val bgEnd   = if (isDark) DarkBackgroundEnd   else LightBackgroundEnd

    // In dark mode, labels fall back to Color.Gray, while light mode uses a darker grey for
    // contrast on the pale gradient.
    val textPrimary  = if (isDark) Color.White     else Color(0xFF1F2937)
    val textLabel    = if (isDark) Color.Gray      else Color(0xFF6B7280)

    // The alpha byte sets the glass look: 0x1A is about 10% white on dark, 0xD9 about 85% white on
    // light, and the light border 0x2B is about 17% black.
    val glassSurface = if (isDark) Color(0x1AFFFFFF) else Color(0xD9FFFFFF)
    val glassBorder  = if (isDark) Color(0x1AFFFFFF) else Color(0x2B000000)

    // Until the flow emits, userData is null, so every field below uses null-safe access and a
    // fallback string.
    val userData by repository.userData.collectAsStateWithLifecycle(initialValue = null)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Built from applicationContext and kept across recompositions, so the manager does not hold
    // the Activity context.
    val sessionManager = remember { SessionManager(context.applicationContext) }
    // Read once when the composable enters composition; later changes made outside this screen's
    // launcher are not picked up until it is recreated.
    var isPermissionGranted by remember { mutableStateOf(isNotificationPermissionGranted(context)) }
    // The starting label depends only on whether a stored token exists: a null or blank token
    // gives "등록 시도 전", anything else "등록 성공".
    var tokenRegisterStatus by remember {
        mutableStateOf(
            if (sessionManager.fcmToken.isNullOrBlank()) "등록 시도 전"
            else "등록 성공"
        )
    }

    // The result callback gets the user's choice for the single permission passed to launch; a
    // denial only clears the flag and leaves the token status untouched.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        isPermissionGranted = isGranted
        // Registration runs only after a grant; the interim "등록 중..." label is set on the main
        // thread before the coroutine starts, so the UI shows progress at once.
        if (isGranted) {
            tokenRegisterStatus = "등록 중..."
            // rememberCoroutineScope is cancelled when this composable leaves composition, so a
            // pending registration then never writes its result back.
            scope.launch {
                tokenRegisterStatus = registerAfterPermission(context = context)
            }
        }
    }

    // The gradient is drawn on the outer Box, so it stays fixed while the inner Column scrolls
    // over it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(bgStart, bgEnd)
                )
            )
    ) {
        // verticalScroll comes before padding, so the 16.dp padding belongs to the scrolled
        // content and scrolls with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ============================================
            // 1. 상단 헤더 텍스트 왼쪽 정렬 (Start of Column)
            // ============================================
            Text(
                text = "시스템 설정 및 정보",
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
                color = textPrimary,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Start
            )
            // fillMaxWidth on both header texts overrides the Column's centred alignment so that
            // TextAlign.Start can push them to the left edge.
            Text(
                text = "로그인 계정 상세 권한 및 모바일 앱 제반 설정을 관리합니다.",
                fontSize = 12.sp,
                color = AccentGradientStart,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Start
            )

            Spacer(Modifier.height(24.dp))

            // ============================================
            // 2. 인증 사용자 상세 정보 권한 카드
            // ============================================
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, glassBorder, RoundedCornerShape(16.dp)),
                colors = CardDefaults.cardColors(containerColor = glassSurface)
            ) {
                // The user card stacks an avatar row, an optional email line, a divider and the
                // permission chip group.
                Column(modifier = Modifier.padding(20.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .size(54.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Brush.linearGradient(listOf(AccentGradientStart, AccentGradientEnd))),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Person,
                                contentDescription = "사용자 프로필",
                                modifier = Modifier.size(28.dp),
                                tint = Color.White
                            )
                        }
                        Spacer(Modifier.width(16.dp))
                        Column {
                            // A null userData or a null name both show "로그인 정보 없음"; the ID line
                            // below likewise prints "-" for a missing employeeId.
                            Text(
                                text = userData?.name ?: "로그인 정보 없음",
                                color = textPrimary,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = "사원 ID: ${userData?.employeeId ?: "-"}",
                                color = textLabel,
                                fontSize = 13.sp
                            )
                        }
                    }

                    // The email line and its spacer are emitted only when an email is present, so
                    // the card does not keep an empty gap.
                    userData?.email?.let { email ->
                        Spacer(Modifier.height(16.dp))
                        Text(text = "이메일 주소: $email", color = textPrimary, fontSize = 13.sp)
                    }

                    Spacer(Modifier.height(16.dp))
                    HorizontalDivider(thickness = 1.dp, color = glassBorder)
                    Spacer(Modifier.height(16.dp))

                    // 권한 칩 그룹 노출
                    Text("할당된 ERP/MES 보안 권한", color = AccentGradientStart, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(10.dp))

                    // Copied to a local so that isNullOrEmpty smart-casts it to non-null in the
                    // else branch, letting forEach run without a further null check.
                    val permissionCodes = userData?.permissionCodes
                    // Both a missing user and an empty code list take this branch and show the "no
                    // permissions" message instead of an empty FlowRow.
                    if (permissionCodes.isNullOrEmpty()) {
                        Text("부여된 권한이 존재하지 않습니다.", color = textLabel, fontSize = 12.sp)
                    } else {
                        // FlowRow wraps the chips onto new lines when they exceed the card width,
                        // with 8.dp gaps both across and between rows.
                        FlowRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // One chip per entry, in list order; duplicate codes render as
                            // duplicate chips, since nothing here filters them.
                            permissionCodes.forEach { code ->
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(AccentGradientStart.copy(alpha = 0.15f))
                                        .border(0.5.dp, AccentGradientStart.copy(alpha = 0.5f), RoundedCornerShape(6.dp))
                                        .padding(horizontal = 8.dp, vertical = 4.dp)
                                ) {
                                    Text(code, color = AccentGradientStart, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // ============================================
            // 3. 시스템 연동 환경 정보 카드
            // ============================================
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, glassBorder, RoundedCornerShape(16.dp)),
                colors = CardDefaults.cardColors(containerColor = glassSurface)
            ) {
                // Every value in this card is a literal string, so nothing here reacts to state or
                // recomposes with data.
                Column(modifier = Modifier.padding(20.dp)) {
                    Text("시스템 정보", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(16.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("연결 서버 주소", color = textPrimary, fontSize = 13.sp)
                        Text("work.company.example:7729", color = textLabel, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("테마 연동 상태", color = textPrimary, fontSize = 13.sp)
                        Text(
                            "시스템 테마 동기화",
                            color = AccentGradientStart,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("애플리케이션 버전", color = textPrimary, fontSize = 13.sp)
                        Text("v1.0.0 (Release Build)", color = textLabel, fontSize = 13.sp)
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // ============================================
            // 4. 푸시 알림 제어 섹션
            // ============================================
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, glassBorder, RoundedCornerShape(16.dp)),
                colors = CardDefaults.cardColors(containerColor = glassSurface)
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text("모바일 알림 설정", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(16.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("알림 권한 상태", color = textPrimary, fontSize = 13.sp)
                        // Checked in order: a grant wins, and otherwise the runtime check decides
                        // between the "not needed" label and the "request needed" label.
                        val statusText = when {
                            isPermissionGranted -> "허용됨"
                            !requiresRuntimeNotificationPermission() -> "허용됨 (권한 불필요)"
                            else -> "권한 요청 필요"
                        }
                        val statusColor = if (isPermissionGranted) AccentGradientStart else Color.Red
                        Text(statusText, color = statusColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }

                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("알림 토큰 등록 상태", color = textPrimary, fontSize = 13.sp)
                        // Chosen by exact string match, so only these three literals get special
                        // colours; the "등록 시도 전" label and any other string returned by the
                        // registration functions fall to textLabel.
                        val tokenColor = when (tokenRegisterStatus) {
                            "등록 성공" -> AccentGradientStart
                            "등록 실패" -> Color.Red
                            "등록 중..." -> AccentGradientStart.copy(alpha = 0.7f)
                            else -> textLabel
                        }
                        Text(tokenRegisterStatus, color = tokenColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }

                    Spacer(Modifier.height(20.dp))

                    // ============================================
                    // 🔹 알림 권한 요청 및 토큰 재시도 버튼 그룹
                    // ============================================
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The request button appears only when the flag is false and
                        // requiresRuntimeNotificationPermission() returns true; when it is hidden,
                        // the retry button's weight(1f) gives it the whole row.
                        if (!isPermissionGranted && requiresRuntimeNotificationPermission()) {
                            Button(
                                onClick = { permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(containerColor = AccentGradientStart)
                            ) {
                                Text(
                                    "권한 요청",
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }

                        // Shown in every state; only its container colour follows the permission
                        // flag, greying out while it is false.
                        Button(
                            onClick = {
                                tokenRegisterStatus = "등록 중..."
                                scope.launch { tokenRegisterStatus = retryFcmRegistration(context = context) }
                            },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if(isPermissionGranted) AccentGradientStart else Color.Gray.copy(alpha = 0.5f)
                            )
                        ) {
                            Text(
                                "토큰 재시도",
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            // Logout runs logout(repository) in the composition scope; its translucent red fill
            // (0x26, about 15% alpha) and border (0x66, about 40%) sit over the gradient in either
            // theme.
            Spacer(Modifier.height(30.dp))

            // ============================================
            // 5. 시스템 로그아웃 버튼
            // ============================================
            Button(
                onClick = { scope.launch { logout(repository) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .border(1.dp, Color(0x66EF4444), RoundedCornerShape(12.dp)),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0x26EF4444))
            ) {
                Icon(
                    imageVector = Icons.Default.ExitToApp,
                    contentDescription = "시스템 로그아웃",
                    tint = Color.Red
                )
                Spacer(Modifier.width(8.dp))
                // Label colour switches with the theme, white on dark and a deep red on light,
                // while the icon tint stays Color.Red in both.
                Text(
                    text = "시스템 로그아웃",
                    color = if (isDark) Color.White else Color(0xFFC53030),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // A bottom spacer leaves room under the logout button at the end of the scroll.
            Spacer(Modifier.height(24.dp))
        }
    }
}
