// Stand-in for usb-serial-for-android's UsbSerialProber (not served by the registries here):
// finds the serial drivers for the devices in UsbManager's device list. Only FTDI (vendor id 0x0403)
// is known. A device keeps one driver, so the bytes written to its port stay readable (a device
// stand-in).
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbManager

class UsbSerialProber {
    /**
     * Vendor id alone decides here; the library's probe table also requires known FTDI product
     * ids.
     */
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.filter { it.vendorId == FTDI_VENDOR_ID }.map { device ->
            synchronized(drivers) { drivers.getOrPut(device.deviceName) { FtdiSerialDriver(device) } }
        }

    companion object {
        private const val FTDI_VENDOR_ID = 0x0403
        private val drivers = HashMap<String, FtdiSerialDriver>()

        fun getDefaultProber(): UsbSerialProber = UsbSerialProber()
    }
}
