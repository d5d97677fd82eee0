// Stand-in for usb-serial-for-android's FtdiSerialDriver: one port that keeps every frame written
// to it in `written` (a device stand-in), so a run or test can read what was sent.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

class FtdiSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    val port = FtdiSerialPort()
    override val ports: List<UsbSerialPort> = listOf(port)

    class FtdiSerialPort : UsbSerialPort {
        val written = CopyOnWriteArrayList<ByteArray>()
        private var connection: UsbDeviceConnection? = null
        override val isOpen: Boolean get() = connection != null
        override var flowControl = UsbSerialPort.FlowControl.NONE
        // These are plain flags here; in the library, setting DTR or RTS sends a control request
        // to the chip.
        override var dtr = false
        override var rts = false

        override fun open(connection: UsbDeviceConnection) {
            if (isOpen) throw IOException("Already open")
            this.connection = connection
        }

        // Ignores its arguments; the library checks them and sets the chip.
        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            if (!isOpen) throw IOException("Port not open")
        }

        override fun write(src: ByteArray, timeout: Int) {
            if (!isOpen) throw IOException("Port not open")
            written += src.copyOf()
        }

        override fun close() {
            if (!isOpen) throw IOException("Already closed")
            connection = null
        }
    }
}
