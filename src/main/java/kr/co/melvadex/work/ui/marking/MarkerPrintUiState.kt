/*
 * Marker connection, command phase and print lifecycle, with derived busy, lock and start flags.
 */
package kr.co.melvadex.work.ui.marking

import kr.co.melvadex.work.data.serial.TijTransmissionResult
import kr.co.melvadex.work.data.serial.TijUsbConnectionState

data class MarkerPrintUiState(
    val connection: TijUsbConnectionState = TijUsbConnectionState(),
    val operation: MarkerOperation = MarkerOperation.IDLE,
    val printState: MarkerPrintState = MarkerPrintState.IDLE,
    val isReady: Boolean = false,
    val requiresStopCommand: Boolean = false,
    val stopRequested: Boolean = false,
    val statusMessage: String? = null,
    val isError: Boolean = false,
    val lastTransmission: TijTransmissionResult? = null,
) {
    /**
     * A pending stop request counts as busy even while operation is IDLE.
     */
    val isBusy: Boolean
        get() = operation != MarkerOperation.IDLE || stopRequested

    /**
     * Also locks after a start was sent or while a stop is still owed.
     */
    val selectionLocked: Boolean
        get() = isBusy || printState != MarkerPrintState.IDLE || requiresStopCommand

    /**
     * Needs a connected, ready marker with selectionLocked false; START_SENT alone blocks it.
     */
    val canStart: Boolean
        get() = connection.isConnected &&
            isReady &&
            !isBusy &&
            printState == MarkerPrintState.IDLE &&
            !requiresStopCommand
}
