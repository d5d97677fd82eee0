// Stand-in for usb-serial-for-android's UsbSerialPort: only the members AndroidTijSerialTransport
// calls.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import java.io.IOException

interface UsbSerialPort {
    /**
     * Only NONE here; the library also has RTS_CTS, DTR_DSR and XON_XOFF modes.
     */
    enum class FlowControl { NONE }

    val isOpen: Boolean
    var flowControl: FlowControl
    var dtr: Boolean
    var rts: Boolean

    @Throws(IOException::class)
    fun open(connection: UsbDeviceConnection)

    @Throws(IOException::class)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    @Throws(IOException::class)
    fun write(src: ByteArray, timeout: Int)

    @Throws(IOException::class)
    fun close()

    companion object {
        const val DATABITS_8 = 8
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}
