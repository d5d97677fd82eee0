/*
 * Runs the push, device-token and deep-link jobs under Robolectric against the stub server. Each
 * test starts as a fresh install: the server is reset, in-memory link and token state is dropped,
 * and notification permission is granted. Tests then open MainActivity with VIEW intents and log
 * in on screen, or log in through DefaultDataRepository first. The Firebase messaging service
 * subclass is created with Robolectric, and tests call its callbacks directly because nothing
 * delivers to it. Waits idle the main looper until a condition holds or 10 s pass.
 */
package kr.co.melvadex.work.notifications

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kr.co.melvadex.work.MainActivity
import kr.co.melvadex.work.data.DeepLinkManager
import kr.co.melvadex.work.data.DefaultDataRepository
import kr.co.melvadex.work.data.local.SessionManager
import kr.co.melvadex.work.data.remote.NetworkModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/** The issue-6 jobs, run as a user would against the stub server. */
@RunWith(RobolectricTestRunner::class)
class PushAndDeepLinkTest {
    /**
     * The empty rule launches nothing; activities come from Robolectric.buildActivity and the rule
     * finds their Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer.shared()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * As a getter, each read looks up the NotificationManager shadow again.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The text shown on contract 1001's screen; waiting for it shows that that contract was
     * opened.
     */
    private val site1001 = "현장 경기도 이천시 마장면 물류로 12"

    @Before fun freshInstall() {
        server.reset()
        restartProcess()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** What a process restart drops: the in-memory link session and access token (storage stays). */
    private fun restartProcess() {
        // Reflection sets a static field named "session" to null; getDeclaredField throws if
        // DeepLinkManager has no such field, and set(null, …) works only on a static field.
        DeepLinkManager::class.java.getDeclaredField("session").apply { isAccessible = true }.set(null, null)
        NetworkModule.accessToken = null
    }

    /**
     * setup() runs create, start and resume. A null link gives a VIEW intent with no data, as a
     * plain launch would.
     */
    private fun open(link: String?) = Robolectric.buildActivity(MainActivity::class.java, viewIntent(link)).setup()
    private fun viewIntent(link: String?) = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(link?.let(Uri::parse))
    private fun waitForText(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Throws IllegalStateException("timed out") after 10 000 ms; the 20 ms sleep gives
        // background registration time to run.
        while (!condition()) { check(System.currentTimeMillis() < end) { "timed out" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }
    private fun serverTokens() = server.deviceTokens().map { it.token }

    private fun loginOnScreen() {
        compose.onNodeWithText("사원 ID").performTextInput("E1001")
        compose.onNodeWithText("비밀번호").performTextInput("pass1234")
        compose.onNodeWithText("로그인").performClick()
    }

    @Test fun qrLinkWhileLoggedOutIsKeptAcrossRestartAndOpensRightAfterLogin() {
        // Opening while logged out must store the link, so after the activity is destroyed and
        // memory is reset, a plain launch followed by login still lands on contract 1001.
        open("https://work.example/app/contract?contractId=1001").pause().stop().destroy()
        restartProcess()
        open(null)
        waitForText("업무 시스템 로그인")
        loginOnScreen()
        waitForText(site1001)
    }

    @Test fun appLinksOpenTheirContractAndAForeignLinkShowsToast() {
        // Logging in first lets the activity open straight at the linked contract. The three links
        // name a contract by contract number, management number and id, and the last one has an
        // unaccepted host, which gives only a toast.
        runBlocking { DefaultDataRepository(app).login("E1001", "pass1234") }
        val activity = open("hansamsf://contract?contractNo=C-24-0102")
        waitForText("현장 충남 당진시 제철로 88")
        activity.newIntent(viewIntent("dodamsf://contract?managementNo=M-2024-001"))
        waitForText(site1001)
        activity.newIntent(viewIntent("https://example.com/app/contract?contractId=1001"))
        assertEquals("올바른 프로젝트 QR 주소가 아닙니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun deviceTokenIsRegisteredAfterLoginAndOnNewTokenAndRemovedOnLogout() {
        val repository = DefaultDataRepository(app)
        runBlocking { repository.login("E1001", "pass1234") }
        // The stub's task is already complete, so result can be read at once.
        val deviceToken = FirebaseMessaging.getInstance().token.result
        // Registration after login runs in the background, hence the polling; comparing with a
        // one-item list also proves no other token is on the server.
        waitUntil { serverTokens() == listOf(deviceToken) }
        // onNewToken is called by hand with a new token, which must be added; logout must then
        // remove it.
        Robolectric.setupService(DodamFirebaseMessagingService::class.java).onNewToken("rotated")
        waitUntil { "rotated" in serverTokens() }
        repository.logout()
        waitUntil { "rotated" !in serverTokens() }
    }

    @Test fun settingsShowsAccountPermissionAndTokenAndRetryRegistersAgain() {
        // Denying permission makes the settings screen show the permission-request state while the
        // token still registers.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        open(null)
        loginOnScreen()
        waitForText("설정")
        compose.onNodeWithText("설정").performClick()
        waitForText("등록 성공")
        listOf("김현장", "사원 ID: E1001", "이메일 주소: kim@work.example", "CONTRACT_VIEW", "SHIPMENT_EDIT", "MATERIAL_MARKING",
            "work.company.example:7729", "권한 요청 필요", "권한 요청").forEach { compose.onNodeWithText(it).assertExists() }
        // The !! fails the test unless login stored the push token in the session.
        val deviceToken = SessionManager(app).fcmToken!!
        (URL("${server.baseUrl}api/notifications/device-tokens/$deviceToken").openConnection() as HttpURLConnection).run {
            requestMethod = "DELETE"; setRequestProperty("Authorization", "Bearer ${NetworkModule.accessToken}"); assertEquals(200, responseCode)
        }
        // The token was deleted on the server by a direct DELETE with the current bearer token, so
        // only the retry button can put it back; performScrollTo is needed because the button lies
        // below the visible area.
        compose.onNodeWithText("토큰 재시도").performScrollTo().performClick()
        waitUntil { serverTokens() == listOf(deviceToken) }
        waitForText("등록 성공")
    }

    @Test fun logoutFromSettingsReturnsToLoginWithSessionAndLinkGone() {
        // The link is opened before login, so logout must clear both the in-memory pending route
        // and the stored "destination" in "project_link".
        open("dodamsf://contract?contractId=1001")
        loginOnScreen()
        waitForText(site1001)
        compose.onNodeWithContentDescription("뒤로가기").performClick()
        compose.onNodeWithText("설정").performClick()
        compose.onNodeWithText("시스템 로그아웃").performScrollTo().performClick()
        waitForText("업무 시스템 로그인")
        assertFalse(SessionManager(app).isLoggedIn)
        assertNull(DeepLinkManager.pendingRoute.value)
        assertNull(app.getSharedPreferences("project_link", 0).getString("destination", null))
    }

    @Test fun pushBecomesNotificationWithFixedTextsWhenMissingAndNoneWhenNotAllowed() {
        val service = Robolectric.setupService(DodamFirebaseMessagingService::class.java)
        // The "notificationId" data value becomes the notification id. A message with a
        // notification part keeps its title and body, and message 8, which has none, gets the
        // fixed fallback texts. After permission is denied, message 9 posts nothing, so the count
        // stays at 2.
        service.onMessageReceived(RemoteMessage(mapOf("notificationId" to "7"), RemoteMessage.Notification("출고 완료", "C-24-0101 출고")))
        service.onMessageReceived(RemoteMessage(mapOf("notificationId" to "8")))
        fun texts(id: Int) = notifications.getNotification(id).extras.let {
            it.getCharSequence(Notification.EXTRA_TITLE).toString() to it.getCharSequence(Notification.EXTRA_TEXT).toString()
        }
        assertEquals("출고 완료" to "C-24-0101 출고", texts(7))
        assertEquals("새 알림" to "새 알림이 도착했습니다.", texts(8))
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        service.onMessageReceived(RemoteMessage(mapOf("notificationId" to "9")))
        assertEquals(2, notifications.size())
    }

    @Test fun tappingPushOpensMainActivityAtTheContractOfItsRelativeLink() {
        // The push carries only a relative path. Its tap intent must target MainActivity, and
        // building the activity from that intent must open contract 1001.
        runBlocking { DefaultDataRepository(app).login("E1001", "pass1234") }
        Robolectric.setupService(DodamFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage(mapOf("notificationId" to "7", "linkUrl" to "/app/contract?contractId=1001")))
        val tap = shadowOf(notifications.getNotification(7).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        waitForText(site1001)
    }
}
