/*
 * Contract for the serial link to the marker: it publishes connection state, handles device
 * refresh and connection, and sends one frame per sendOnce call.
 */
package kr.co.melvadex.work.data.serial

import java.io.Closeable

import kotlinx.coroutines.flow.StateFlow

interface TijSerialTransport : Closeable {
    val connectionState: StateFlow<TijUsbConnectionState>

    fun refreshDevices()

    fun requestConnection()

    fun disconnect()

    /**
     * The slave defaults to 0, the same address TijProtocol writes into each frame.
     */
    suspend fun sendOnce(command: TijCommand, frame: ByteArray, slave: Int = 0): TijTransmissionResult
}
