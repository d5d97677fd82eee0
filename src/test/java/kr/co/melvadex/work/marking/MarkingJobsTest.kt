/*
 * Runs the material marking jobs end to end under Robolectric. In @Before a real login goes to the
 * stub server, and each test attaches a simulated FTDI converter to Robolectric's UsbManager,
 * whose port records the frames written to it. Tests either build MaterialMarkingViewModel through
 * a test-owned ViewModelStore or launch MainActivity and click through Compose. In both cases they
 * wait by polling state while idling the main looper. The "stop_required" flag in the
 * "marking_device" preferences is shared by every view model built here, so a pending stop
 * outlives one instance. Assertions compare the port's frames, in order, with frames built by
 * TijProtocol.
 */
package kr.co.melvadex.work.marking

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.hoho.android.usbserial.driver.FtdiSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialProber
import kotlinx.coroutines.runBlocking
import kr.co.melvadex.work.MainActivity
import kr.co.melvadex.work.data.DataRepository
import kr.co.melvadex.work.data.DefaultDataRepository
import kr.co.melvadex.work.data.serial.AndroidTijSerialTransport
import kr.co.melvadex.work.data.serial.TijCommand
import kr.co.melvadex.work.data.serial.TijProtocol
import kr.co.melvadex.work.ui.marking.MarkerPrintState
import kr.co.melvadex.work.ui.marking.MaterialMarkingUiState
import kr.co.melvadex.work.ui.marking.MaterialMarkingViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StubServer

/** The marking jobs as a user runs them: stub server, Robolectric's UsbManager with an FTDI converter. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class MarkingJobsTest {
    /**
     * The empty rule launches nothing itself, so UI tests start MainActivity through
     * ActivityScenario and the rule finds that activity's Compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * The !! makes every test fail at construction if the platform gives no UsbManager.
     */
    private val usbManager = context.getSystemService(UsbManager::class.java)!!
    /**
     * The same preferences feed each view model's starting stop flag and receive its updates, so
     * tests read "stop_required" here to check what was persisted.
     */
    private val prefs = context.getSharedPreferences("marking_device", Context.MODE_PRIVATE)
    /**
     * The test owns this store, so clearing it calls onCleared on every view model made by
     * viewModel(); aStopStillOwedIsKeptAcrossARestart relies on this to stand for the app ending.
     */
    private val store = ViewModelStore()
    private lateinit var repository: DataRepository
    private lateinit var device: UsbDevice

    /**
     * The server is reset first so changes made by earlier tests don't leak in; getOrThrow makes
     * setup fail if the stub rejects the login.
     */
    @Before
    fun logIn() {
        StubServer.shared().reset()
        repository = DefaultDataRepository(context)
        runBlocking { repository.login("E1001", "pass1234").getOrThrow() }
    }

    /**
     * Runs after every test, so view models are cleared even when a test does not clear them
     * itself.
     */
    @After
    fun clear() = store.clear()

    /** Attaches an FTDI converter and returns its port, which keeps every frame written to it. */
    private fun attach(permission: Boolean = true): FtdiSerialDriver.FtdiSerialPort {
        // nanoTime gives each attach a new device name, so it adds a device instead of updating an
        // earlier one. The FTDI vendor, product and strings let the default prober pick
        // FtdiSerialDriver. single() fails on zero or several drivers.
        device = UsbDevice.Builder("/dev/bus/usb/001/${System.nanoTime()}", 0x0403, 0x6001, 0, 0, 0, "FTDI", "FT232R",
            "1.0", arrayOf(), "A1", false, false, false, false, false).build(IUsbSerialReader.Default())
        // With permission false, connecting must go through the USB permission request, as
        // connectAsksForUsbPermission… expects.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission)
        return (UsbSerialProber.getDefaultProber().findAllDrivers(usbManager).single() as FtdiSerialDriver).port
    }

    /**
     * The same key returns the instance already in the store, so tests that need two separate
     * instances pass different keys. The starting stop flag is read from prefs when the instance
     * is created, and the callback uses commit so a view model created right after sees the new
     * value.
     */
    private fun viewModel(key: String = "marking", repo: DataRepository = repository) = ViewModelProvider(store, viewModelFactory {
        initializer {
            MaterialMarkingViewModel(repo, AndroidTijSerialTransport(context), prefs.getBoolean("stop_required", false)) {
                prefs.edit().putBoolean("stop_required", it).commit()
            }
        }
    })[key, MaterialMarkingViewModel::class.java]

    /**
     * Each pass idles the main looper so work posted to the main thread runs, then sleeps 5 ms to
     * let background work go on. After 20 000 ms check throws IllegalStateException with the last
     * state in its message.
     */
    private fun MaterialMarkingViewModel.await(condition: (MaterialMarkingUiState) -> Boolean): MaterialMarkingUiState {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition(uiState.value)) {
            check(System.currentTimeMillis() < deadline) { "timed out in ${uiState.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return uiState.value
    }

    /**
     * The call toggles the connection, so use this only while disconnected; otherwise it would
     * disconnect and then wait forever.
     */
    private fun MaterialMarkingViewModel.connect() {
        connectOrDisconnectMarker()
        await { it.marker.connection.isConnected }
    }

    /**
     * Each selection waits until the list it picks from has loaded; project 1001 comes from the
     * stub server's data.
     */
    private fun MaterialMarkingViewModel.select(bomItemId: Long) {
        await { it.projects.isNotEmpty() }
        selectProject(1001)
        await { it.bomItems.isNotEmpty() }
        selectBomItem(bomItemId)
    }

    /**
     * Uses BOM item 5011 of project 1001, and returns the first state whose marker reports
     * canStart after prepareSelectedItem.
     */
    private fun MaterialMarkingViewModel.prepared(): MaterialMarkingUiState {
        select(5011)
        prepareSelectedItem()
        return await { it.marker.canStart }
    }

    /**
     * Frames are compared as List<Byte> because ByteArray equality is by reference, so equal
     * arrays would not compare equal.
     */
    private fun control(command: TijCommand) = TijProtocol.buildControlFrame(command).toList()

    /**
     * Switches to the marking tab and waits until a project name from the stub data appears, which
     * shows that the project list has loaded.
     */
    private fun openMarkingTab() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("설비제어").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("한빛 물류센터").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun projectListAndItsSearch() {
        openMarkingTab()
        // The stub data holds two projects, so the count label starts at 2 and drops to 1 after
        // the search.
        compose.onNodeWithText("프로젝트 2건").assertExists()
        compose.onNodeWithText("프로젝트 검색").performTextInput("대성")
        // Typing alone does not filter; the search runs when the icon with this content
        // description is clicked, so the test then waits for the new count.
        compose.onNodeWithContentDescription("프로젝트 검색").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("프로젝트 1건").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("대성 제철 2공장").assertExists()
        compose.onNodeWithText("한빛 물류센터").assertDoesNotExist()
    }

    @Test
    fun bomItemsAndTheirSearch() {
        openMarkingTab()
        compose.onNodeWithText("한빛 물류센터").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("롤러").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("제어반").assertExists()
        compose.onNodeWithText("품목 검색").performTextInput("벨트")
        // The search field also holds the typed text, so nodes with a set-text action are excluded
        // and only the list entry is matched; no wait is used, so the filter must apply as the
        // text is typed.
        compose.onNode(hasText("벨트") and !hasSetTextAction()).assertExists()
        compose.onNodeWithText("롤러").assertDoesNotExist()
        compose.onNodeWithText("제어반").assertDoesNotExist()
    }

    @Test
    fun connectAsksForUsbPermissionAndDisconnectClosesThePort() {
        val port = attach(permission = false)
        val vm = viewModel()
        vm.connectOrDisconnectMarker()
        // Without permission, connecting stops in the pending state with the message asking the
        // user to allow USB use.
        assertEquals("태블릿의 USB 사용 권한을 허용하세요.", vm.await { it.marker.connection.isPermissionPending }.marker.connection.statusMessage)
        // The user allows it: the system grants and answers through the app's PendingIntent.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        // FLAG_NO_CREATE returns only an existing PendingIntent, matched on the device id as
        // request code and on the action and package, so the !! fails unless the app asked for
        // permission with exactly that intent. send then delivers the reply the system would give.
        PendingIntent.getBroadcast(context, device.deviceId, Intent("kr.co.melvadex.work.action.USB_PERMISSION").setPackage(context.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
            .send(context, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        vm.await { it.marker.connection.isConnected }
        assertTrue(port.isOpen)
        vm.connectOrDisconnectMarker()
        assertEquals("FTDI 장치 연결이 해제되었습니다.", vm.await { !it.marker.connection.isConnected }.marker.connection.statusMessage)
        assertFalse(port.isOpen)
    }

    @Test
    fun prepareSendsDownloadAndApplyThenStartAndStopReachThePort() {
        val port = attach()
        val vm = viewModel()
        vm.connect()
        val message = vm.prepared().selectedMessage!!
        vm.startPrinting()
        // Waiting for isBusy to clear ensures the start frame has been written before stop is
        // requested.
        vm.await { it.marker.printState == MarkerPrintState.START_SENT && !it.marker.isBusy }
        vm.stopPrinting()
        vm.await { it.marker.statusMessage == "정지 명령 전송됨." && !it.marker.isBusy }
        assertEquals(5011L, message.bomItem?.bomItemId)
        assertEquals(
            listOf(TijProtocol.buildDownloadMessageFrame(message).toList()) +
                listOf(TijCommand.UPDATE_PRINT_CONTENTS, TijCommand.START_PRINT, TijCommand.STOP_PRINT).map(::control),
            port.written.map { it.toList() },
        )
    }

    @Test
    fun prepareWithoutAMarkerAsksToConnectFirst() {
        // No converter is attached. The error is read straight after prepareSelectedItem, so it
        // must be set before that call returns.
        val vm = viewModel()
        vm.select(5011)
        vm.prepareSelectedItem()
        assertEquals("먼저 마킹기를 연결하세요.", vm.uiState.value.errorMessage)
    }

    @Test
    fun aMessageForAnotherItemIsRefused() {
        // The delegate answers every request with item 5012's message. The view model must reject
        // the mismatch, keep no selected message and write nothing to the port.
        val otherItem = object : DataRepository by repository {
            override suspend fun getMarkingBomItemMessage(contractId: Long, bomItemId: Long) =
                repository.getMarkingBomItemMessage(contractId, 5012)
        }
        val port = attach()
        val vm = viewModel(repo = otherItem)
        vm.connect()
        vm.select(5011)
        vm.prepareSelectedItem()
        val state = vm.await { !it.isLoadingMessage && it.errorMessage != null }
        assertEquals("선택한 프로젝트와 BOM 아이템의 마킹 내용이 일치하지 않습니다. 다시 조회하세요.", state.errorMessage)
        assertTrue(state.selectedMessage == null && port.written.isEmpty())
    }

    @Test
    fun aStopStillOwedIsKeptAcrossARestart() {
        val port = attach()
        val first = viewModel("first")
        first.connect()
        first.prepared()
        first.startPrinting()
        first.await { it.marker.printState == MarkerPrintState.START_SENT && !it.marker.isBusy }
        store.clear() // the app ends while printing
        val second = viewModel("second")
        assertTrue(second.uiState.value.marker.requiresStopCommand)
        second.connect()
        second.stopPrinting()
        second.await { !it.marker.requiresStopCommand && !it.marker.isBusy }
        // The default here is true, so the assertion passes only if the flag was explicitly stored
        // as false, not merely missing.
        assertFalse(prefs.getBoolean("stop_required", true))
        assertEquals(control(TijCommand.STOP_PRINT), port.written.last().toList())
    }

    @Test
    fun globalStopControlShowsOnOtherTabsWhileAStopIsOwed() {
        val port = attach()
        prefs.edit().putBoolean("stop_required", true).commit()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("연결").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("정지").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("설비제어").performClick()
        compose.onNodeWithText("정지").assertDoesNotExist()
        compose.onNodeWithText("메인").performClick()
        compose.onNodeWithText("정지").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("정지").fetchSemanticsNodes().isEmpty() }
        assertEquals(control(TijCommand.STOP_PRINT), port.written.last().toList())
    }

    @Test
    fun goingToTheBackgroundSendsAStop() {
        val port = attach()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var vm: MaterialMarkingViewModel
        // The key picks the instance the activity already keeps under that key in its store; any
        // other key would create a separate instance.
        scenario.onActivity { vm = ViewModelProvider(it)["shared-marking", MaterialMarkingViewModel::class.java] }
        vm.connect()
        vm.prepared()
        scenario.moveToState(Lifecycle.State.CREATED)
        vm.await { it.marker.statusMessage == "정지 명령 전송됨." && !it.marker.isBusy }
        assertEquals(control(TijCommand.STOP_PRINT), port.written.last().toList())
    }
}
