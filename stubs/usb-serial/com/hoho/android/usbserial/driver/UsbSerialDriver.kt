// Stand-in for usb-serial-for-android's UsbSerialDriver: a USB device and its serial ports.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}
