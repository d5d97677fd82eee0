/*
 * Starts MainActivity under Robolectric against the shared stub server and checks which screen
 * appears first. setUp resets the stub, drops the in-memory token and clears any saved deep link,
 * so each test begins with no session in memory. One test expects the login screen. The other logs
 * in through a separate repository, which stores a session, then clicks each tab and checks that
 * its screen title is displayed.
 */
package kr.co.melvadex.work

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kr.co.melvadex.work.data.DeepLinkManager
import kr.co.melvadex.work.data.DefaultDataRepository
import kr.co.melvadex.work.data.remote.NetworkModule
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        StubServer.shared().reset()
        NetworkModule.accessToken = null
        DeepLinkManager.initialize(app)
        DeepLinkManager.clear()
    }

    @Test fun withoutStoredSessionShowsLogin() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("업무 시스템 로그인").assertIsDisplayed()
        }
    }

    @Test fun withStoredSessionShowsMainAndEachTabOpensItsScreen() {
        // The login goes through its own repository so that a stored session exists before the
        // activity starts; getOrThrow fails the test if login fails.
        runBlocking { DefaultDataRepository(app).login("E1001", "pass1234").getOrThrow() }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("업무 현황").assertIsDisplayed()
            // Each pair is a tab label and the title its screen shows. The last pair returns to
            // the first screen, so the walk also checks that navigating back works.
            listOf(
                "검색" to "계약 검색",
                "설비제어" to "재료 마킹",
                "담당자" to "담당자 연락처",
                "설정" to "시스템 설정 및 정보",
                "메인" to "업무 현황",
            ).forEach { (tab, title) ->
                compose.onNodeWithText(tab).performClick()
                compose.onNodeWithText(title).assertIsDisplayed()
            }
        }
    }
}
