/*
 * Checks ProjectLinkParser on links it must refuse and on one it must accept. Also checks how
 * ProjectLinkSession holds a pending route, saves it through its callback and restores it from a
 * saved string. The fields a and b are two routes that differ only by contractId, so each step of
 * the session tests can tell which one is held.
 */
package kr.co.melvadex.work.data

import kr.co.melvadex.work.ContractContextRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the QR and push links rest on: which links are refused, and how a link waits and is kept. */
@RunWith(RobolectricTestRunner::class)
class ProjectLinkRulesTest {
    private val a = ContractContextRoute(contractId = 1)
    private val b = ContractContextRoute(contractId = 2)

    /**
     * Each string differs from an accepted link in one respect, such as scheme, host, port, path,
     * user info, fragment, a repeated parameter or a bad value. assertNull prints the failing
     * string as its message.
     */
    @Test fun parserRefusesAnythingButAProjectLinkWithAValidIdentifier() {
        listOf(
            "https://example.com/app/contract?contractId=1",
            "http://work.example/app/contract?contractId=1",
            "https://work.example:8443/app/contract?contractId=1",
            "https://work.example/app/other?contractId=1",
            "hansamsf://other?contractId=1",
            "dodamsf://contract/extra?contractId=1",
            "https://user@work.example/app/contract?contractId=1",
            "https://work.example/app/contract?contractId=1#top",
            "https://work.example/app/contract?contractId=1&contractId=2",
            "https://work.example/app/contract?contractId=0",
            "https://work.example/app/contract?materialId=-3",
            "https://work.example/app/contract?shipmentReceiptId=abc",
            "https://work.example/app/contract?source=qr&contractNo=%20",
            "not a link at all",
        ).forEach { assertNull(it, ProjectLinkParser.parse(it)) }
    }

    /**
     * Scheme and host match regardless of case. The value is URL-decoded with + as a space and
     * then trimmed, so %20M+1%20 becomes "M 1". source defaults to qr when the link has none.
     */
    @Test fun parserDecodesTrimsAndDefaultsTheSource() {
        assertEquals(
            ContractContextRoute(managementNo = "M 1", materialId = 5, source = "qr"),
            ProjectLinkParser.parse("HTTPS://Work.Example:7729/app/contract?managementNo=%20M+1%20&materialId=5"),
        )
    }

    /**
     * Traced step by step: accept(a) makes a pending, and navigated(b) and show(b) leave it
     * pending. navigated(a) clears it, and requireLogin puts a back because a is still active.
     * After accept(b), requireLogin gives b, a session built from the last saved string restores
     * b, and clear saves null.
     */
    @Test fun pendingRouteWaitsForItsOwnNavigationAndActiveOneWaitsForLogin() {
        val saved = mutableListOf<String?>()
        val session = ProjectLinkSession(null) { saved += it }
        session.accept(a)
        session.navigated(b)
        session.show(b)
        assertEquals(a, session.pendingRoute.value)
        session.navigated(a)
        assertNull(session.pendingRoute.value)
        session.requireLogin()
        assertEquals(a, session.pendingRoute.value)
        session.accept(b)
        session.requireLogin()
        assertEquals(b, session.pendingRoute.value)
        assertEquals(b, ProjectLinkSession(saved.last()) {}.pendingRoute.value)
        session.clear()
        assertNull(saved.last())
    }

    /**
     * After navigated(a), nothing is pending, but the saved string still carries the active route,
     * so a new session replays a. A saved string that does not parse gives no route.
     */
    @Test fun restoreReplaysTheActiveRouteWhenNothingIsPending() {
        val saved = mutableListOf<String?>()
        ProjectLinkSession(null) { saved += it }.apply { accept(a); navigated(a) }
        assertEquals(a, ProjectLinkSession(saved.last()) {}.pendingRoute.value)
        assertNull(ProjectLinkSession("{broken") {}.pendingRoute.value)
    }
}
