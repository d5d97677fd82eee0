/*
 * Drives MarkerPrintCoordinator with a fake serial transport whose connection state, send
 * behaviour and record of sent commands the tests control. By default send reports a full write of
 * each frame. Each test replaces it to change the connection id mid-send, write one byte short, or
 * hold the download until released. The tests check the resulting print state, status text, sent
 * commands and the stop-required values passed to persistStopRequired.
 */
package kr.co.melvadex.work.marking

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import kr.co.melvadex.work.data.remote.MaterialQrComponentDto
import kr.co.melvadex.work.data.remote.MaterialQrMessageResponse
import kr.co.melvadex.work.data.remote.MaterialQrTextDto
import kr.co.melvadex.work.data.serial.TijCommand
import kr.co.melvadex.work.data.serial.TijSerialTransport
import kr.co.melvadex.work.data.serial.TijTransmissionResult
import kr.co.melvadex.work.data.serial.TijTransmissionState
import kr.co.melvadex.work.data.serial.TijUsbConnectionState
import kr.co.melvadex.work.ui.marking.MarkerPrintCoordinator
import kr.co.melvadex.work.ui.marking.MarkerPrintState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class MarkerPrintCoordinatorTest {
    /**
     * Starts attached and connected with connectionId 1; changing the id is how a test simulates a
     * reconnect during a send.
     */
    private val connection = MutableStateFlow(TijUsbConnectionState(isDeviceAttached = true, isConnected = true, deviceId = 1, connectionId = 1))
    private val sent = mutableListOf<TijCommand>()
    private val persisted = mutableListOf<Boolean>()
    /**
     * A var so a test can swap the send behaviour after the coordinator is built; the fake
     * transport reads it on every call.
     */
    private var send: suspend (TijCommand, ByteArray) -> TijTransmissionResult = { command, frame -> written(command, frame, frame.size) }
    private val message = MaterialQrMessageResponse(
        messageId = 1, messageName = "라벨", components = listOf(MaterialQrComponentDto(1, "Text", text = MaterialQrTextDto("A"))),
    )

    /**
     * Builds a transmitted result reporting bytes written: frame.size for a complete write, less
     * for a partial one.
     */
    private fun written(command: TijCommand, frame: ByteArray, bytes: Int) =
        TijTransmissionResult(command, frame, ByteArray(0), null, TijTransmissionState.TRANSMITTED, true, bytes, 0)

    /**
     * backgroundScope is cancelled when runTest ends, so anything the coordinator launches there
     * does not keep the test running.
     */
    private fun TestScope.coordinator() = MarkerPrintCoordinator(
        transport = object : TijSerialTransport {
            override val connectionState = connection
            override fun refreshDevices() {}
            override fun requestConnection() {}
            override fun disconnect() {}
            override fun close() {}
            // The command is recorded only after send returns, so sent lists completed sends in
            // order.
            override suspend fun sendOnce(command: TijCommand, frame: ByteArray, slave: Int) =
                send(command, frame).also { sent += command }
        },
        scope = backgroundScope,
        persistStopRequired = { persisted += it },
    )

    @Test
    fun connectionChangedMidSendOwesAStopAndSkipsApply() = runTest(UnconfinedTestDispatcher()) {
        val coordinator = coordinator()
        // The id changes while the download frame is out, so the coordinator sees a different
        // connection when the send returns. Only the download is sent, and a stop is owed and
        // persisted as true.
        send = { command, frame ->
            connection.value = connection.value.copy(connectionId = 2)
            written(command, frame, frame.size)
        }
        assertFalse(coordinator.prepare(message))
        assertEquals(listOf(TijCommand.DOWNLOAD_MESSAGE_DATA), sent)
        assertEquals("전송 중 장비 연결이 변경되었습니다. 정지 명령을 전송하고 다시 준비하세요.", coordinator.state.value.statusMessage)
        assertTrue(coordinator.state.value.requiresStopCommand && persisted.last())
    }

    @Test
    fun partialWriteOwesAStop() = runTest(UnconfinedTestDispatcher()) {
        val coordinator = coordinator()
        // One byte short of the frame counts as an incomplete write, which leaves the printer
        // owing a stop and unable to start.
        send = { command, frame -> written(command, frame, frame.size - 1) }
        assertFalse(coordinator.prepare(message))
        assertEquals(MarkerPrintState.STOP_REQUIRED, coordinator.state.value.printState)
        assertEquals("메세지 전송: 전체 명령 전송을 완료하지 못했습니다. 연결을 확인하고 정지 명령을 전송하세요.", coordinator.state.value.statusMessage)
        assertFalse(coordinator.state.value.canStart)
    }

    @Test
    fun stopWhilePreparingWaitsForTheFrameThenStopsInsteadOfApplying() = runTest(UnconfinedTestDispatcher()) {
        val coordinator = coordinator()
        // The download send suspends on this deferred, which keeps prepare in progress until the
        // test completes it.
        val download = CompletableDeferred<Unit>()
        send = { command, frame ->
            if (command == TijCommand.DOWNLOAD_MESSAGE_DATA) download.await()
            written(command, frame, frame.size)
        }
        // With the unconfined dispatcher, async and launch each run until their first suspension,
        // so prepare is already waiting on the download when stop is called.
        val prepared = async { coordinator.prepare(message) }
        val stop = launch { coordinator.stop() }
        // stop has only flagged the request so far; it waits for the frame in flight before
        // sending STOP_PRINT.
        assertTrue(coordinator.state.value.stopRequested)
        // Releasing the download lets prepare see the stop request and return false instead of
        // applying, after which STOP_PRINT is sent.
        download.complete(Unit)
        assertFalse(prepared.await())
        stop.join()
        assertEquals(listOf(TijCommand.DOWNLOAD_MESSAGE_DATA, TijCommand.STOP_PRINT), sent)
        assertEquals(MarkerPrintState.IDLE, coordinator.state.value.printState)
        // The last persisted value is false: once the stop has gone out, no stop is owed.
        assertFalse(coordinator.state.value.isReady || persisted.last())
    }
}
