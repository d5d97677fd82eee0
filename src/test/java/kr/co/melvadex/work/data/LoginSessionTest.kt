/*
 * Exercises the repository's login and session handling against the stub server, plus the login
 * screen in a running activity. Each test starts from a reset server, no token in NetworkModule
 * and no pending deep link, and most then log in through loggedInRepository. The cases cover a
 * stored session surviving a new repository and an expired token refreshed once. They also cover a
 * refused refresh that logs out but keeps the shown deep link, a call cancelled while its refresh
 * is out, a token rejected again after refresh, and material QR lookups.
 */
package kr.co.melvadex.work.data

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kr.co.melvadex.work.ContractContextRoute
import kr.co.melvadex.work.MainActivity
import kr.co.melvadex.work.data.local.SessionManager
import kr.co.melvadex.work.data.remote.NetworkModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class LoginSessionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every use reads the shared stub instance rather than a copy held by the test.
     */
    private val server get() = StubServer.shared()

    @Before fun setUp() {
        server.reset()
        NetworkModule.accessToken = null
        DeepLinkManager.initialize(app)
        DeepLinkManager.clear()
    }

    /**
     * Returns a repository whose login has already succeeded, so a session is stored and the token
     * set before the test body runs.
     */
    private fun loggedInRepository() = DefaultDataRepository(app).also {
        runBlocking { it.login("E1001", "pass1234").getOrThrow() }
    }

    @Test fun loginScreenChecksInputShowsServerMessageAndOpensMainWithUserInSettings() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("로그인").performClick()
            compose.onNodeWithText("사원 ID를 입력해주세요.").assertIsDisplayed()
            compose.onNodeWithText("사원 ID").performTextInput("E1001")
            compose.onNodeWithText("비밀번호").performTextInput("wrong")
            compose.onNodeWithText("로그인").performClick()
            // waitUntil polls for up to 5 seconds because the login answer arrives asynchronously;
            // has is used so that polling does not fail while the text is still missing.
            compose.waitUntil(5_000) { compose.has("사원 ID 또는 비밀번호가 올바르지 않습니다.") }
            // The field is cleared first because performTextInput adds to whatever text the field
            // already holds.
            compose.onNodeWithText("비밀번호").performTextClearance()
            compose.onNodeWithText("비밀번호").performTextInput("pass1234")
            compose.onNodeWithText("로그인").performClick()
            compose.waitUntil(5_000) { compose.has("업무 현황") }
            compose.onNodeWithText("설정").performClick()
            listOf("김현장", "사원 ID: E1001", "이메일 주소: kim@work.example", "CONTRACT_VIEW", "MATERIAL_MARKING")
                .forEach { compose.onNodeWithText(it).assertExists() }
        }
    }

    /**
     * Unlike onNodeWithText, this returns false instead of failing when no node matches, which the
     * waitUntil polling needs.
     */
    private fun ComposeTestRule.has(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test fun storedSessionSurvivesRestart() {
        val first = loggedInRepository()
        // A new process starts with no token in memory; the stored session supplies it.
        NetworkModule.accessToken = null
        val restarted = DefaultDataRepository(app)
        assertTrue(restarted.isLoggedIn.value)
        assertEquals(first.userData.value, restarted.userData.value)
        // The call must succeed even though the in-memory token was cleared before this repository
        // was built.
        assertTrue(runBlocking { restarted.listContracts() }.isSuccess)
    }

    @Test fun expiredAccessTokenIsRefreshedOnceAndTheCallRetried() {
        val repository = loggedInRepository()
        // A separate SessionManager reads what was persisted, so the comparisons see the stored
        // tokens and not the repository's own state.
        val session = SessionManager(app)
        val before = session.accessToken to session.refreshToken
        server.expireAccessTokens()
        assertTrue(runBlocking { repository.listContracts() }.isSuccess)
        assertNotEquals(before.first, session.accessToken)
        // Both stored tokens must change, so the refresh replaced the refresh token as well as the
        // access token.
        assertNotEquals(before.second, session.refreshToken)
        assertTrue(repository.isLoggedIn.value)
    }

    @Test fun refusedRefreshLogsOutAndKeepsTheShownDeepLink() {
        val repository = loggedInRepository()
        val shown = ContractContextRoute(contractId = 1001)
        DeepLinkManager.show(shown)
        server.reset() // every token the app holds is now unknown, the refresh token too
        val result = runBlocking { repository.listContracts() }
        // The refused refresh ends the call with the server's 401 as an HttpException.
        assertEquals(401, (result.exceptionOrNull() as HttpException).code())
        assertFalse(repository.isLoggedIn.value)
        assertEquals(null, repository.userData.value)
        assertFalse(SessionManager(app).isLoggedIn)
        // Logging out leaves the shown deep link pending.
        assertEquals(shown, DeepLinkManager.pendingRoute.value)
        // Logging in again keeps it pending, so the contract opens right after login.
        runBlocking { repository.login("E1001", "pass1234").getOrThrow() }
        assertEquals(shown, DeepLinkManager.pendingRoute.value)
    }

    @Test fun aCallCancelledWhileItsTokenRefreshIsOutKeepsTheSession() {
        val repository = loggedInRepository()
        server.expireAccessTokens()
        // The stub answers one request at a time under its own lock; holding it stops the next one.
        val call = synchronized(server) {
            // The call is launched on IO while this thread holds the stub's lock, so the expired
            // call's first request blocks in handle; awaitHeldRequest returns once that blocked
            // thread is seen.
            CoroutineScope(Dispatchers.IO).launch { repository.listContracts() }.also { awaitHeldRequest() }
        }
        while (stubRequestHeld()) Thread.sleep(1) // the expired call's 401 is being answered
        synchronized(server) {
            // Holding the lock again catches the refresh request as it arrives.
            awaitHeldRequest() // the refresh
            // Cancelling inside the lock means the call is cancelled while its refresh is still
            // unanswered; the session must survive that.
            runBlocking { call.cancelAndJoin() }
        }
        assertTrue(repository.isLoggedIn.value)
        assertTrue(SessionManager(app).isLoggedIn)
    }

    /**
     * A request counts as held when some thread is BLOCKED with handle as its top frame. This
     * relies on the stub taking its lock in a method named handle.
     */
    private fun stubRequestHeld() = Thread.getAllStackTraces().any { (thread, stack) ->
        thread.state == Thread.State.BLOCKED && stack.firstOrNull()?.methodName == "handle"
    }

    /**
     * Polls every 5 ms for up to 10 seconds and fails with no request if nothing is held by then.
     */
    private fun awaitHeldRequest() {
        val end = System.currentTimeMillis() + 10_000
        while (!stubRequestHeld()) { check(System.currentTimeMillis() < end) { "no request" }; Thread.sleep(5) }
    }

    @Test fun aTokenRejectedAgainAfterRefreshIsNotRefreshedTwice() {
        val repository = loggedInRepository()
        server.accessTokenTtlSeconds = 0 // every token the server issues is already expired
        try {
            server.expireAccessTokens()
            // The call gets a 401, refreshes, and is rejected again. The result must still be that
            // 401, and the session must end rather than start a second refresh.
            val result = runBlocking { repository.getWorkStatus() }
            assertEquals(401, (result.exceptionOrNull() as HttpException).code())
            assertFalse(repository.isLoggedIn.value)
        } finally {
            // The finally restores the shared server's token lifetime even when an assertion
            // fails, so later tests get lasting tokens.
            server.accessTokenTtlSeconds = 3600
        }
    }

    @Test fun materialQrLookupsByMessageMaterialIdAndCode() {
        val repository = loggedInRepository()
        runBlocking {
            assertEquals("프로젝트 자재 라벨", repository.getMaterialQrMessage(301).getOrThrow().messageName)
            assertEquals(302L, repository.getMaterialQrMessageByMaterialId(9001).getOrThrow().message.messageId)
            // The code is passed with spaces around it, so the lookup must trim it before
            // resolving it to material 9004.
            val byCode = repository.getMaterialQrMessageByMaterialCode(" MAT-HS-200 ").getOrThrow()
            assertEquals(9004L, byCode.material.materialId)
            // The list must come back in this exact order.
            assertEquals(listOf(301L, 302L), repository.listMaterialQrMessages().getOrThrow().items.map { it.messageId })
        }
    }
}
