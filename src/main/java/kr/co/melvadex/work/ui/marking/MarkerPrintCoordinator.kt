/*
 * Drives a TIJ marking device through a prepare, start and stop cycle over a serial transport, and
 * publishes progress as a StateFlow of MarkerPrintUiState. prepare and start take commandLock with
 * tryLock, so an overlapping call gives up at once. stop waits on the lock, so it runs after any
 * command already in flight. Every send goes through sendTransmitted, which checks the connection
 * before and after the write and accepts only an exact, complete transmission; anything else moves
 * the state to STOP_REQUIRED through requireStop. persistStopRequired(true) is written before each
 * command that could leave the device printing, and false is written only after a completed
 * prepare or a transmitted stop.
 */
package kr.co.melvadex.work.ui.marking

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import kr.co.melvadex.work.data.remote.MaterialQrMessageResponse
import kr.co.melvadex.work.data.serial.TijCommand
import kr.co.melvadex.work.data.serial.TijProtocol
import kr.co.melvadex.work.data.serial.TijSerialTransport
import kr.co.melvadex.work.data.serial.TijTransmissionState
import kr.co.melvadex.work.data.serial.TijUsbConnectionState

/**
 * The scope hosts the connection collector for the coordinator's lifetime. initialStopRequired
 * seeds a pending stop, for example from a value earlier written through persistStopRequired.
 */
class MarkerPrintCoordinator(
    private val transport: TijSerialTransport,
    scope: CoroutineScope,
    initialStopRequired: Boolean = false,
    private val persistStopRequired: (Boolean) -> Unit = {},
) {
    // With initialStopRequired the coordinator starts in STOP_REQUIRED with an error message;
    // otherwise it starts IDLE with no message.
    private val _state = MutableStateFlow(
        MarkerPrintUiState(
            connection = transport.connectionState.value,
            printState = if (initialStopRequired) MarkerPrintState.STOP_REQUIRED else MarkerPrintState.IDLE,
            requiresStopCommand = initialStopRequired,
            statusMessage = if (initialStopRequired) {
                "이전 작업의 정지 명령 전송이 필요합니다. 장비를 연결하고 정지를 누르세요."
            } else {
                null
            },
            isError = initialStopRequired,
        ),
    )
    val state: StateFlow<MarkerPrintUiState> = _state.asStateFlow()

    private val commandLock = Mutex()
    // Once true this never resets, so every later connection change counts as dirty.
    private var hasConnected = transport.connectionState.value.isConnected

    // Bumped on every connection change so in-flight commands can detect a stale connection.
    private var connectionVersion = 0L

    init {
        scope.launch {
            transport.connectionState.collect { connection ->
                val previous = _state.value.connection
                // A change is any difference in connected flag, deviceId or connectionId from the
                // last connection stored in state.
                val changed = previous.isConnected != connection.isConnected ||
                    previous.deviceId != connection.deviceId ||
                    previous.connectionId != connection.connectionId
                // This is computed before hasConnected is updated, so the very first connect is
                // clean. Example: disconnected, never connected, no pending stop, then plug in:
                // changed is true, dirty is false, and the state becomes IDLE. Unplug afterwards:
                // hasConnected is true, so the state becomes STOP_REQUIRED and the flag is
                // persisted.
                val dirtyConnectionChange = changed && (hasConnected || _state.value.requiresStopCommand)
                // The bump makes sameConnection fail for any command that captured the old
                // version, even if the same device and connection id come back.
                if (changed) connectionVersion += 1
                if (connection.isConnected) hasConnected = true
                _state.update { current ->
                    if (changed) {
                        current.copy(
                            connection = connection,
                            printState = if (dirtyConnectionChange) MarkerPrintState.STOP_REQUIRED else MarkerPrintState.IDLE,
                            isReady = false,
                            requiresStopCommand = dirtyConnectionChange,
                            statusMessage = when {
                                dirtyConnectionChange -> "연결이 변경되었습니다. 정지 명령을 전송한 뒤 다시 준비하세요."
                                connection.isConnected -> "마킹기가 연결되었습니다. 아이템 메시지를 준비하세요."
                                else -> "마킹기를 연결하세요."
                            },
                            isError = dirtyConnectionChange,
                            lastTransmission = null,
                        )
                    } else {
                        // Other connection fields are refreshed without touching print state or
                        // readiness.
                        current.copy(connection = connection)
                    }
                }
                if (dirtyConnectionChange) persistStopRequired(true)
            }
        }
    }

    fun clearPreparation(): Boolean {
        // Returns false and changes nothing while the selection is locked.
        if (_state.value.selectionLocked) return false
        _state.update { it.copy(isReady = false, statusMessage = null, isError = false, lastTransmission = null) }
        return true
    }

    fun invalidatePreparation() {
        // Only readiness is dropped; the message, error flag and lastTransmission stay.
        _state.update { it.copy(isReady = false) }
    }

    suspend fun prepare(message: MaterialQrMessageResponse): Boolean {
        // A second prepare or start while one runs returns false instead of queueing.
        if (!commandLock.tryLock()) return false
        // The version and connection are captured once; sameConnection compares against them after
        // each send.
        val connectionSnapshot = connectionVersion
        val connection = transport.connectionState.value
        try {
            if (!canContinuePreparation()) {
                fail("정지 명령을 전송한 뒤 다른 아이템을 준비하세요.")
                return false
            }
            if (!connection.isConnected) {
                fail("먼저 마킹기를 연결하세요.")
                return false
            }
            _state.update { it.copy(isReady = false, isError = false) }
            val downloadFrame = TijProtocol.buildDownloadMessageFrame(message)
            // A stop() issued concurrently sets stopRequested before waiting on the lock, so these
            // repeated checks abort preparation at the next step. They return without a message
            // and leave the state to stop().
            if (!canContinuePreparation()) return false
            // Set before the first write, so the stop-required flag stays persisted until the
            // whole download-and-apply sequence succeeds.
            persistStopRequired(true)
            progress(MarkerOperation.DOWNLOADING, "메시지 전송 중…")
            if (!sendTransmitted(TijCommand.DOWNLOAD_MESSAGE_DATA, downloadFrame, connectionSnapshot, connection)) {
                return false
            }
            if (!canContinuePreparation()) return false

            progress(MarkerOperation.APPLYING, "인쇄 내용 적용 명령 전송 중…")
            val updateFrame = TijProtocol.buildControlFrame(TijCommand.UPDATE_PRINT_CONTENTS)
            if (!sendTransmitted(TijCommand.UPDATE_PRINT_CONTENTS, updateFrame, connectionSnapshot, connection)) {
                return false
            }
            // Connection is rechecked because it may have changed after the last send returned.
            if (!canContinuePreparation() || !sameConnection(connectionSnapshot, connection)) return false

            persistStopRequired(false)
            _state.update {
                it.copy(
                    isReady = true,
                    statusMessage = "메시지와 적용 명령 전송 완료. 인쇄 시작 명령을 보낼 수 있습니다.",
                    isError = false,
                )
            }
            return true
        } catch (throwable: CancellationException) {
            // When not busy, cancellation only drops readiness; when busy, a command may be partly
            // sent, so a stop is demanded. The exception is rethrown to keep cancellation
            // propagating.
            if (!_state.value.isBusy) {
                _state.update { it.copy(isReady = false) }
            } else {
                requireStop("메시지 전송이 중단되었습니다. 정지 명령을 전송하세요.")
            }
            throw throwable
        } catch (exception: Exception) {
            val throwableMessage = exception.message
            if (_state.value.isBusy) {
                requireStop(throwableMessage ?: "메시지 전송에 실패했습니다. 정지 명령을 전송하세요.")
            } else {
                fail(throwableMessage ?: "메시지 준비에 실패했습니다.")
            }
            return false
        } finally {
            // Runs on every exit, including early returns, so operation never sticks and the lock
            // is always released.
            _state.update { it.copy(operation = MarkerOperation.IDLE) }
            commandLock.unlock()
        }
    }

    suspend fun start() {
        if (!commandLock.tryLock()) return
        val connectionSnapshot = connectionVersion
        val connection = transport.connectionState.value
        try {
            if (!_state.value.canStart) {
                fail("선택한 아이템의 메시지 전송과 적용을 먼저 완료하세요.")
                return
            }
            // Persisted before sending because a start that reaches the device must be followed by
            // a stop, even if the process dies here.
            persistStopRequired(true)
            progress(MarkerOperation.STARTING, "인쇄 시작 명령 전송 중…")
            val transmitted = sendTransmitted(
                command = TijCommand.START_PRINT,
                frame = TijProtocol.buildControlFrame(TijCommand.START_PRINT),
                connectionSnapshot = connectionSnapshot,
                connection = connection,
            )
            // On a connection change, the state was already updated by sendTransmitted or the
            // collector, so nothing more is written.
            if (!sameConnection(connectionSnapshot, connection)) return
            _state.update {
                // Readiness survives a successful start only if no stop was requested during the
                // send.
                it.copy(
                    printState = if (transmitted) MarkerPrintState.START_SENT else MarkerPrintState.STOP_REQUIRED,
                    isReady = transmitted && !it.stopRequested,
                    requiresStopCommand = !transmitted,
                    statusMessage = if (transmitted) {
                        "인쇄 시작 명령 전송됨."
                    } else {
                        "시작 명령 전송을 완료하지 못했습니다. 정지 명령을 전송하세요."
                    },
                    isError = !transmitted,
                )
            }
        } catch (throwable: CancellationException) {
            requireStop("인쇄 시작 명령 전송이 중단되었습니다. 정지 명령을 전송하세요.")
            throw throwable
        } catch (exception: Exception) {
            requireStop(exception.message ?: "시작 명령 전송에 실패했습니다. 정지 명령을 전송하세요.")
        } finally {
            _state.update { it.copy(operation = MarkerOperation.IDLE) }
            commandLock.unlock()
        }
    }

    suspend fun stop() {
        // A stop already pending makes repeated calls return immediately instead of queueing
        // behind it.
        if (_state.value.stopRequested) return
        var ownsOperation = false
        persistStopRequired(true)
        _state.update {
            // stopRequested is raised before taking the lock so a running prepare sees it.
            // Readiness is cleared if a command is mid-flight.
            it.copy(stopRequested = true, isReady = it.isReady && !it.isBusy)
        }
        try {
            // Waits for any running prepare/start command to release the lock.
            commandLock.withLock {
                // Records that this call set operation, so finally resets it only then. A stop
                // cancelled while waiting leaves the running command's operation intact.
                ownsOperation = true
                val connectionSnapshot = connectionVersion
                val connection = transport.connectionState.value
                if (!connection.isConnected) {
                    // With no device the stop stays required and persisted, and the user must
                    // retry after connecting.
                    requireStop("마킹기를 연결한 뒤 정지 명령을 전송하세요.")
                    return
                }
                progress(MarkerOperation.STOPPING, "인쇄 정지 명령 전송 중…")
                val transmitted = sendTransmitted(
                    command = TijCommand.STOP_PRINT,
                    frame = TijProtocol.buildControlFrame(TijCommand.STOP_PRINT),
                    connectionSnapshot = connectionSnapshot,
                    connection = connection,
                )
                if (!sameConnection(connectionSnapshot, connection)) return
                // Cleared only when the stop frame was fully transmitted.
                persistStopRequired(!transmitted)
                _state.update {
                    it.copy(
                        printState = if (transmitted) MarkerPrintState.IDLE else MarkerPrintState.STOP_REQUIRED,
                        isReady = it.isReady && transmitted,
                        requiresStopCommand = !transmitted,
                        statusMessage = if (transmitted) {
                            "정지 명령 전송됨."
                        } else {
                            "정지 명령 전송을 완료하지 못했습니다. 연결을 확인하고 다시 정지를 누르세요."
                        },
                        isError = !transmitted,
                    )
                }
            }
        } catch (throwable: CancellationException) {
            requireStop("정지 명령 전송이 중단되었습니다. 정지를 다시 누르세요.")
            throw throwable
        } catch (exception: Exception) {
            requireStop(exception.message ?: "정지 명령 전송에 실패했습니다.")
        } finally {
            // stopRequested is always cleared so a later stop can run.
            _state.update {
                it.copy(
                    operation = if (ownsOperation) MarkerOperation.IDLE else it.operation,
                    stopRequested = false,
                )
            }
        }
    }

    // Preparation continues only with no stop pending, print state IDLE and no outstanding stop
    // command.
    private fun canContinuePreparation(): Boolean =
        !_state.value.stopRequested &&
            _state.value.printState == MarkerPrintState.IDLE &&
            !_state.value.requiresStopCommand

    private suspend fun sendTransmitted(
        command: TijCommand,
        frame: ByteArray,
        connectionSnapshot: Long,
        connection: TijUsbConnectionState,
    ): Boolean {
        // The check before writing catches a connection change between the caller's snapshot and
        // this send.
        if (!sameConnection(connectionSnapshot, connection)) {
            requireStop("장비 연결이 변경되었습니다. 정지 명령을 전송하고 다시 준비하세요.")
            return false
        }
        val result = transport.sendOnce(command, frame)
        // The check after writing catches a change during the write. In both cases the result is
        // not trusted and a stop is demanded.
        if (!sameConnection(connectionSnapshot, connection)) {
            requireStop("전송 중 장비 연결이 변경되었습니다. 정지 명령을 전송하고 다시 준비하세요.")
            return false
        }
        _state.update { it.copy(lastTransmission = result) }
        // Success needs all six conditions. Example: a 20-byte frame with bytesWritten 12 fails,
        // even if no transport error was reported.
        val transmitted = result.command == command &&
            result.frame.contentEquals(frame) &&
            result.writeAttempted &&
            result.bytesWritten == frame.size &&
            result.transportError == null &&
            result.state == TijTransmissionState.TRANSMITTED
        if (!transmitted) {
            requireStop("${command.label}: 전체 명령 전송을 완료하지 못했습니다. 연결을 확인하고 정지 명령을 전송하세요.")
        }
        return transmitted
    }

    private fun sameConnection(connectionSnapshot: Long, connection: TijUsbConnectionState): Boolean {
        val current = transport.connectionState.value
        // Matches only if no connection change was counted since the snapshot and the device is
        // still connected with the same deviceId and connectionId.
        return connectionSnapshot == connectionVersion &&
            current.isConnected &&
            connection.deviceId == current.deviceId &&
            connection.connectionId == current.connectionId
    }

    private fun progress(operation: MarkerOperation, message: String) {
        // Clears isError so an older failure is not shown alongside a new operation.
        _state.update { it.copy(operation = operation, statusMessage = message, isError = false) }
    }

    private fun fail(message: String) {
        // Unlike requireStop, this leaves printState and requiresStopCommand untouched, for
        // failures where nothing reached the device.
        _state.update { it.copy(isReady = false, statusMessage = message, isError = true) }
    }

    private fun requireStop(message: String) {
        // Persisted before the state update, so the flag is stored even if a collector reacts to
        // the new state first.
        persistStopRequired(true)
        _state.update {
            it.copy(
                printState = MarkerPrintState.STOP_REQUIRED,
                isReady = false,
                requiresStopCommand = true,
                statusMessage = message,
                isError = true,
            )
        }
    }
}
