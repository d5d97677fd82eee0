/*
 * Holds one snapshot of the FTDI USB link: attachment, pending permission, connection, device
 * identifiers, and a status text plus an optional error text.
 */
package kr.co.melvadex.work.data.serial

data class TijUsbConnectionState(
    val isDeviceAttached: Boolean = false,
    val isPermissionPending: Boolean = false,
    val isConnected: Boolean = false,
    val deviceId: Int? = null,
    val connectionId: Long = 0,
    val deviceLabel: String? = null,
    val driverLabel: String? = null,
    val vendorId: Int? = null,
    val productId: Int? = null,
    val statusMessage: String = "FTDI 장치를 찾는 중입니다.",
    val errorMessage: String? = null,
)
