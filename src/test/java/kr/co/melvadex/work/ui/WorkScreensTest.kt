/*
 * Drives the main, search, contract, shipment, drawing, BOM and contact screens against the stub
 * server, logged in through DefaultDataRepository in @Before. Most tests launch MainActivity.
 * Contract tests host ContractContextScreen alone in a bare ComponentActivity with a route and
 * no-op callbacks. Each check waits up to 10 s for exact text, and absence is asserted by counting
 * nodes. receipt() reads shipment receipts back from the server so tests can check what an action
 * stored. The last test drives MainScreenViewModel directly with a delegating repository that
 * holds one answer back.
 */
package kr.co.melvadex.work.ui

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kr.co.melvadex.work.ContractContextRoute
import kr.co.melvadex.work.MainActivity
import kr.co.melvadex.work.data.DataRepository
import kr.co.melvadex.work.data.DeepLinkManager
import kr.co.melvadex.work.data.DefaultDataRepository
import kr.co.melvadex.work.ui.contract.ContractContextScreen
import kr.co.melvadex.work.ui.main.ContractListUiState
import kr.co.melvadex.work.ui.main.MainScreenViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StubServer

/** The work screens as a user runs them against the stub server, signed in as E1001 (김현장). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class WorkScreensTest {
    /**
     * Nothing is launched by the rule; each test starts its own activity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var repository: DefaultDataRepository

    @Before
    fun logIn() {
        StubServer.shared().reset()
        repository = DefaultDataRepository(app)
        DeepLinkManager.clear() // the last test's open contract would otherwise reopen after login
        // getOrThrow fails setup if the stub rejects the login.
        runBlocking { repository.login("E1001", "pass1234").getOrThrow() }
    }

    /**
     * substring is passed to onAllNodesWithText, so by default the whole node text must match.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * onNodeWithText throws when zero or several nodes match, so a label tapped this way must be
     * unique; tests use an index where a label repeats.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Replaces rather than appends field text; index chooses among nodes that carry the same
     * label.
     */
    private fun type(label: String, value: String, index: Int = 0) =
        compose.onAllNodesWithText(label)[index].performTextReplacement(value)

    private fun showContract(route: ContractContextRoute) {
        // The screen runs outside the app's navigation, and onBack and onOpenBom do nothing, so
        // these tests cannot observe navigation.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            ContractContextScreen(route, repository, onBack = {}, onOpenBom = { _, _, _ -> })
        }
    }

    /**
     * Every call resolves contract 1001 again from the server, so it shows the receipt's latest
     * state; single throws unless exactly one receipt has the id.
     */
    private fun receipt(id: Long) = runBlocking {
        repository.resolveContract(1001, null, null, null, null, null, null, "list").getOrThrow()
    }.shipmentReceipts.items.single { it.shipmentReceiptId == id }

    @Test
    fun mainShowsServerWorkStatusAndContractsAndOpensAContract() {
        ActivityScenario.launch(MainActivity::class.java)
        // The counts come from the stub server's data, and each summary must match character for
        // character within 10 s.
        waitFor("계약 목록 (4)")
        waitFor("마일스톤 전체 7 · 미착수 2 · 진행 2 · 완료 2 · 이슈 1 · 지연 2")
        waitFor("출고접수 전체 4 · 작성 0 · 출고대기 1 · 공장확인 1 · 출고완료 1 · 입고대기 0 · 입고완료 1")
        waitFor("SR-24-0603 (1차)")
        tap("B라인 크레인 교체")
        waitFor("관리번호 M-2024-002 · 계약번호 C-24-0102")
    }

    @Test
    fun searchNarrowsOpensAResultAndSaysWhenNothingMatches() {
        ActivityScenario.launch(MainActivity::class.java)
        tap("검색")
        waitFor("검색 결과 4건")
        type("검색어", "크레인")
        tap("조회")
        waitFor("검색 결과 1건")
        // Checked right after the one-result count appears, so the filtered-out contract must
        // already be gone.
        assertEquals(0, compose.onAllNodesWithText("A동 컨베이어 설치").fetchSemanticsNodes().size)
        type("검색어", "없는계약")
        tap("조회")
        waitFor("검색 결과가 없습니다.")
        type("검색어", "C-24-0103")
        tap("조회")
        waitFor("자동창고 랙 증설")
        tap("자동창고 랙 증설")
        waitFor("관리번호 M-2024-003 · 계약번호 C-24-0103")
    }

    @Test
    fun contractWithoutIdentifierIsFoundByManualSearchKeptForReloadsAndUnknownNumberShows404() {
        // An empty route shows the missing-identifier message. An unknown contract number gives
        // the not-found text, and a management number then finds the contract.
        showContract(ContractContextRoute())
        waitFor("조회할 계약 정보가 지정되지 않았습니다", substring = true)
        type("계약번호", "C-99-9999")
        tap("조회")
        waitFor("계약을 찾을 수 없습니다. 입력하신 계약 정보를 확인하세요.")
        type("관리번호", "M-2024-002")
        tap("조회")
        waitFor("관리번호 M-2024-002 · 계약번호 C-24-0102")
        waitFor("크레인 BOM")
        waitFor("원자재 입고 2주 지연")
        // The reload after an action loads the contract that was found, not the empty route.
        type("입고 수량", "2")
        tap("현장 입고 확인")
        // Receiving 2 of the 2 planned shows that the reload after the action used the found
        // contract.
        waitFor("계획 2 · 공장확인 2 · 출고 2 · 입고 2 · 반품 0 EA")
        waitFor("관리번호 M-2024-002 · 계약번호 C-24-0102")
        waitFor("처리되었습니다.")
    }

    @Test
    fun shipmentActionsChangeTheServerReceiptAndTheScreen() {
        showContract(ContractContextRoute(contractId = 1001, source = "list"))
        waitFor("SR-24-0601 (1차)")
        // Factory check with the manager name left empty: the server records the signed-in user.
        type("공장확인 수량", "38")
        tap("공장 출고 확인")
        waitFor("공장 담당 김현장 · 현장 담당 -")
        waitFor("계획 40 · 공장확인 38 · 출고 40 · 입고 - · 반품 - EA")
        // Each step's server status is checked: FACTORY_CHECKED, then SHIPPED, then SITE_RECEIVED.
        assertEquals("FACTORY_CHECKED", receipt(601).statusCode)
        assertEquals("김현장", receipt(601).factoryManagerName)

        compose.onAllNodesWithText("출고 완료")[0].performClick()
        waitFor("SHIPPED")
        assertEquals("SHIPPED", receipt(601).statusCode)

        type("입고 수량", "39")
        type("반품 수량", "1")
        type("현장 담당자명", "최현장")
        tap("현장 입고 확인")
        // 39 received plus 1 returned account for the 40 shipped, and the site manager name typed
        // here replaces "-".
        waitFor("계획 40 · 공장확인 38 · 출고 40 · 입고 39 · 반품 1 EA")
        waitFor("공장 담당 김현장 · 현장 담당 최현장")
        assertEquals("SITE_RECEIVED", receipt(601).statusCode)
        assertEquals(39.0, receipt(601).items.first().siteReceivedQuantity)
        waitFor("처리되었습니다.")
    }

    @Test
    fun actionOnAReceiptChangedMeanwhileShowsTheServerRefusal() {
        showContract(ContractContextRoute(contractId = 1001, source = "list"))
        waitFor("출고 완료")
        // Receipt 602 is shipped behind the screen's back, so the screen's tap hits a receipt
        // already changed and the server answers with HTTP 409.
        runBlocking { repository.shipComplete(602).getOrThrow() }
        tap("출고 완료")
        waitFor("처리하지 못했습니다. HTTP 409", substring = true)
    }

    @Test
    fun drawingOpensItsViewerUrlAndBomDetailShowsHeaderAndItems() {
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("A동 컨베이어 설치")
        tap("A동 컨베이어 설치")
        waitFor("컨베이어 배치도.pdf")
        tap("컨베이어 배치도.pdf")
        // nextStartedActivity returns and removes the intent the drawing tap started, and its data
        // must be the drawing's viewer URL.
        assertEquals("https://viewer.work.example/drawings/701", shadowOf(app).nextStartedActivity.dataString)

        tap("컨베이어 본체 BOM")
        waitFor("BOM-CV-501")
        waitFor("벨트 컨베이어 800")
        waitFor("스틸 롤러", substring = true)
        // The unregistered item is only expected after the refresh button reloads the BOM.
        compose.onNodeWithContentDescription("새로고침").performClick()
        waitFor("PVC 벨트(미등록)", substring = true)
    }

    @Test
    fun contactsListNarrowsByCategoryAndKeyword() {
        ActivityScenario.launch(MainActivity::class.java)
        tap("담당자")
        waitFor("김현장 · 임직원")
        // Choosing a category hides contacts of other categories, and the keyword search then
        // narrows the list again.
        tap("고객사")
        waitFor("박고객 · 고객사")
        assertEquals(0, compose.onAllNodesWithText("김현장 · 임직원").fetchSemanticsNodes().size)
        type("이름/소속 검색", "설계")
        tap("조회")
        waitFor("이조회 · 임직원")
        assertEquals(0, compose.onAllNodesWithText("박고객 · 고객사").fetchSemanticsNodes().size)
    }

    @Test
    fun anOlderContractSearchAnsweredLastDoesNotReplaceTheNewerResults() {
        // The search for "한빛" fetches its result and then holds it until slowAnswer completes, so
        // it answers after the newer search.
        val slowAnswer = CompletableDeferred<Unit>()
        val slowFirst = object : DataRepository by repository {
            override suspend fun listContracts(keyword: String?, page: Int, pageSize: Int) =
                repository.listContracts(keyword, page, pageSize).also { if (keyword == "한빛") slowAnswer.await() }
        }
        val viewModel = MainScreenViewModel(slowFirst)
        fun shown() = (viewModel.contractListState.value as? ContractListUiState.Success)?.items?.map { it.contractNo }
        viewModel.loadContracts("한빛")
        viewModel.loadContracts("대성")
        val end = System.currentTimeMillis() + 10_000
        // The loop ends when the newer result shows or after 10 s without failing; the final
        // assertion catches both a timeout and an overwrite.
        while (shown() != listOf("C-24-0102") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        // The held answer is released, and after the looper is idled it must not replace the newer
        // list.
        slowAnswer.complete(Unit)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("C-24-0102"), shown())
    }
}
