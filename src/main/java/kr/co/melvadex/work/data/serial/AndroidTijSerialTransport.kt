/*
 * Keeps one USB serial link to a converter and publishes its progress as a state flow that the UI
 * reads. Connection attempts start from explicit calls or from USB broadcasts. Each attempt goes
 * through the permission check, then an open on an IO coroutine. Opening, closing and frame writes
 * all run under one lock, so a write never overlaps a port being swapped or released. close()
 * stops everything for good: it unregisters the receiver, releases the port and cancels the scope,
 * and later public calls return early.
 */
package kr.co.melvadex.work.data.serial

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.hoho.android.usbserial.driver.FtdiSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AndroidTijSerialTransport(
    context: Context,
) : TijSerialTransport {
    private val appContext = context.applicationContext
    private val usbManager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * The SupervisorJob keeps one failed launch from cancelling the others. The IO dispatcher
     * suits the blocking USB calls made inside these launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards the three connection fields below; every method ending in Locked is called only while
     * holding it.
     */
    private val ioLock = Any()
    /**
     * Set once by close(); after that the public entry points return without doing anything.
     */
    private val isClosed = AtomicBoolean(false)
    private val connectionSequence = AtomicLong()
    private val _connectionState = MutableStateFlow(TijUsbConnectionState())

    override val connectionState: StateFlow<TijUsbConnectionState> = _connectionState.asStateFlow()

    /**
     * These fields are assigned only inside openDriverLocked and closePortLocked, which run under
     * ioLock. refreshDevices reads connectedPort without the lock.
     */
    private var connectedDriver: UsbSerialDriver? = null
    private var connectedPort: UsbSerialPort? = null
    private var deviceConnection: UsbDeviceConnection? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                ACTION_USB_PERMISSION -> handlePermissionResult(intent)
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> refreshDevices()
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val detachedDevice = usbDevice(intent)
                    // Only a detach of the device shown in the current state tears down the port;
                    // any other detach just re-probes the bus.
                    if (detachedDevice?.deviceId == _connectionState.value.deviceId) {
                        // Launched so the broadcast thread does not wait on ioLock while a write
                        // holds it for up to the write timeout.
                        scope.launch {
                            synchronized(ioLock) { closePortLocked() }
                            _connectionState.value = TijUsbConnectionState(
                                statusMessage = "FTDI 장치가 분리되었습니다.",
                            )
                        }
                    } else {
                        refreshDevices()
                    }
                }
            }
        }
    }

    init {
        val filter = IntentFilter().apply {
            addAction(ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Publishes an initial state at construction, so collectors see whether a converter is
        // already plugged in.
        refreshDevices()
    }

    override fun refreshDevices() {
        if (isClosed.get()) return
        val driver = preferredDriver()
        val current = _connectionState.value
        // While a port is open, attach and detach of other devices must not overwrite the
        // connected state.
        if (current.isConnected && connectedPort?.isOpen == true) return

        _connectionState.value = if (driver == null) {
            TijUsbConnectionState(
                statusMessage = "FTDI USB-RS232 컨버터를 연결하세요.",
            )
        } else {
            stateForDriver(
                driver = driver,
                statusMessage = if (usbManager.hasPermission(driver.device)) {
                    "FTDI 장치가 감지되었습니다. 연결을 누르세요."
                } else {
                    "FTDI 장치가 감지되었습니다. USB 권한이 필요합니다."
                },
            )
        }
    }

    override fun requestConnection() {
        if (isClosed.get() || _connectionState.value.isConnected) return

        val driver = preferredDriver()
        if (driver == null) {
            _connectionState.value = TijUsbConnectionState(
                statusMessage = "FTDI USB-RS232 컨버터를 찾지 못했습니다.",
                errorMessage = "컨버터를 다시 연결한 뒤 장치 찾기를 누르세요.",
            )
            return
        }

        if (usbManager.hasPermission(driver.device)) {
            openDriverAsync(driver)
            return
        }

        // Using the device id as the request code gives each device its own PendingIntent. The
        // intent is mutable because the system adds the device and the grant result as extras.
        // setPackage keeps the broadcast explicit, which a receiver registered as not exported
        // needs.
        val permissionIntent = PendingIntent.getBroadcast(
            appContext,
            driver.device.deviceId,
            Intent(ACTION_USB_PERMISSION).setPackage(appContext.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )

        _connectionState.value = stateForDriver(
            driver = driver,
            isPermissionPending = true,
            statusMessage = "태블릿의 USB 사용 권한을 허용하세요.",
        )

        try {
            // If the request throws, the pending state set above is replaced by an error state for
            // the same driver.
            usbManager.requestPermission(driver.device, permissionIntent)
        } catch (exception: RuntimeException) {
            _connectionState.value = stateForDriver(
                driver = driver,
                statusMessage = "USB 권한을 요청하지 못했습니다.",
                errorMessage = exception.message ?: "USB 권한 요청 오류",
            )
        }
    }

    override fun disconnect() {
        if (isClosed.get()) return
        // Runs off the caller's thread because closing must wait for ioLock if a send is in
        // progress.
        scope.launch {
            synchronized(ioLock) { closePortLocked() }
            val driver = preferredDriver()
            _connectionState.value = if (driver == null) {
                TijUsbConnectionState(statusMessage = "FTDI 장치 연결이 해제되었습니다.")
            } else {
                stateForDriver(driver, statusMessage = "FTDI 장치 연결이 해제되었습니다.")
            }
        }
    }

    override suspend fun sendOnce(
        command: TijCommand,
        frame: ByteArray,
        slave: Int,
    ): TijTransmissionResult = withContext(Dispatchers.IO) {
        // Timing starts before taking the lock, so elapsedMillis also counts time spent waiting
        // behind another send or an open.
        val startedAt = SystemClock.elapsedRealtime()
        // The lock is held through the write and the spacing sleep, so the next frame cannot go
        // out before the spacing for this command has passed.
        synchronized(ioLock) {
            val port = connectedPort
            if (port == null || !port.isOpen) {
                return@withContext TijTransmissionResult(
                    command = command,
                    frame = frame,
                    rawReceived = ByteArray(0),
                    reply = null,
                    state = TijTransmissionState.NOT_SENT,
                    writeAttempted = false,
                    bytesWritten = 0,
                    elapsedMillis = SystemClock.elapsedRealtime() - startedAt,
                    transportError = "FTDI 장치가 연결되지 않았습니다.",
                )
            }

            // writeTijFrameOnce receives the write as a lambda. The copy then replaces its
            // elapsedMillis with the total, including the sleep.
            return@synchronized writeTijFrameOnce(command, frame) { bytes ->
                port.write(bytes, WRITE_TIMEOUT_MILLIS)
            }.also { result ->
                if (result.state == TijTransmissionState.TRANSMITTED) {
                    SystemClock.sleep(tijCommandSpacingMillis(command))
                }
            }.copy(elapsedMillis = SystemClock.elapsedRealtime() - startedAt)
        }
    }

    override fun close() {
        // compareAndSet lets only the first caller run the cleanup, so repeated close() calls are
        // harmless.
        if (!isClosed.compareAndSet(false, true)) return
        try {
            appContext.unregisterReceiver(receiver)
        } catch (_: IllegalArgumentException) {
            // 리시버가 이미 해제된 경우에도 자원 정리는 계속한다.
        }
        synchronized(ioLock) { closePortLocked() }
        // Cancelling after the port is released drops any launch that has not yet started. An open
        // already waiting on the lock sees isClosed and exits.
        scope.cancel()
    }

    private fun handlePermissionResult(intent: Intent?) {
        // A broadcast without a device extra is ignored.
        val device = usbDevice(intent) ?: return
        // If the device vanished before the answer arrived, refreshDevices publishes whatever is
        // now attached.
        val driver = preferredDriver(deviceId = device.deviceId)
        if (driver == null) {
            refreshDevices()
            return
        }
        if (usbManager.hasPermission(device)) {
            openDriverAsync(driver)
        } else {
            _connectionState.value = stateForDriver(
                driver = driver,
                statusMessage = "USB 사용 권한이 거부되었습니다.",
                errorMessage = "연결을 다시 눌러 USB 권한을 허용하세요.",
            )
        }
    }

    private fun openDriverAsync(driver: UsbSerialDriver) {
        // The connecting state is published right away, before the launch takes the lock.
        _connectionState.value = stateForDriver(
            driver = driver,
            statusMessage = "FTDI 장치에 연결하는 중입니다.",
        )
        scope.launch {
            try {
                synchronized(ioLock) {
                    // A close() that took the lock first has released everything; the port is not
                    // opened again after it.
                    if (isClosed.get()) return@launch
                    // Any earlier port is released first, so at most one port is open at a time.
                    closePortLocked()
                    openDriverLocked(driver)
                    // Each successful open gets a new number, which stateForDriver publishes as
                    // connectionId. Reconnecting the same device therefore still yields a
                    // different id.
                    connectionSequence.incrementAndGet()
                }
                // The connected state is built after the increment, so it carries the new
                // connectionId.
                _connectionState.value = stateForDriver(
                    driver = driver,
                    isConnected = true,
                    statusMessage = "마킹기 연결 완료 · 115200 / 8-N-1 / Flow 없음",
                )
            } catch (exception: Exception) {
                // Clears the fields whether the failure came from the open or from the step before
                // it.
                synchronized(ioLock) { closePortLocked() }
                _connectionState.value = stateForDriver(
                    driver = driver,
                    statusMessage = "FTDI 장치를 열지 못했습니다.",
                    errorMessage = if (exception is IOException) {
                        "Serial USB Terminal 등 다른 시리얼 앱을 종료하고 다시 연결하세요."
                    } else {
                        exception.message ?: "FTDI 연결 오류"
                    },
                )
            }
        }
    }

    @Throws(IOException::class)
    private fun openDriverLocked(driver: UsbSerialDriver) {
        // openDevice returns null when the device cannot be opened, for example without
        // permission.
        val connection = usbManager.openDevice(driver.device)
            ?: throw IOException("USB 장치를 열 수 없습니다. 권한을 확인하세요.")
        // Only the first port of the driver is used.
        val port = driver.ports.firstOrNull()
            ?: throw IOException("FTDI 직렬 포트를 찾을 수 없습니다.")
        // If any step after opening fails, both port and connection are closed and the exception
        // is rethrown. The fields are set only after full success, so a non-null connectedPort is
        // always configured.
        try {
            port.open(connection)
            port.setParameters(
                BAUD_RATE,
                UsbSerialPort.DATABITS_8,
                UsbSerialPort.STOPBITS_1,
                UsbSerialPort.PARITY_NONE,
            )
            port.flowControl = UsbSerialPort.FlowControl.NONE
            try {
                // Both control lines are driven low. Adapters that reject this setting still
                // connect.
                port.dtr = false
                port.rts = false
            } catch (_: UnsupportedOperationException) {
                // 일부 USB CDC/브리지는 제어선 설정을 지원하지 않는다.
            }
        } catch (exception: Exception) {
            try { port.close() } catch (_: Exception) {
                // 열기 실패 후 포트 닫기도 실패한 경우 원래 예외를 유지한다.
            }
            connection.close()
            throw exception
        }
        connectedDriver = driver
        connectedPort = port
        deviceConnection = connection
    }

    private fun closePortLocked() {
        // Each close has its own try, so a failing port close still lets the connection close, and
        // the fields are always cleared.
        try { connectedPort?.close() } catch (_: Exception) {
            // 장치가 이미 분리된 경우 닫기 실패를 전파하지 않는다.
        }
        try { deviceConnection?.close() } catch (_: Exception) {
            // 연결 닫기 중 USB 오류가 나도 애플리케이션은 종료시키지 않는다.
        }
        connectedPort = null
        connectedDriver = null
        deviceConnection = null
    }

    /**
     * Probes the bus again on each call. With a deviceId, only that device counts. An
     * FtdiSerialDriver is preferred, then the first driver of any type: [CdcAcm, Ftdi] gives Ftdi,
     * and [CdcAcm] gives CdcAcm.
     */
    private fun preferredDriver(deviceId: Int? = null): UsbSerialDriver? {
        val drivers = UsbSerialProber.getDefaultProber()
            .findAllDrivers(usbManager)
            .filter { driver -> deviceId == null || driver.device.deviceId == deviceId }
        return drivers.firstOrNull { it is FtdiSerialDriver } ?: drivers.firstOrNull()
    }

    private fun stateForDriver(
        driver: UsbSerialDriver,
        isPermissionPending: Boolean = false,
        isConnected: Boolean = false,
        statusMessage: String,
        errorMessage: String? = null,
    ): TijUsbConnectionState {
        val device = driver.device
        // Manufacturer and product are joined by a space after dropping null or blank values. If
        // both are missing, vendorId 0x1A2B and productId 0x3C give "USB Serial 1A2B:003C".
        val name = listOfNotNull(
            safeUsbString { device.manufacturerName },
            safeUsbString { device.productName },
        ).filter { it.isNotBlank() }.joinToString(" ").ifBlank {
            "USB Serial ${device.vendorId.hexId()}:${device.productId.hexId()}"
        }
        // For drivers other than FTDI, the label is the class name without its suffix:
        // CdcAcmSerialDriver becomes "CdcAcm".
        val driverName = when (driver) {
            is FtdiSerialDriver -> "FTDI"
            else -> driver.javaClass.simpleName.removeSuffix("SerialDriver")
        }
        // connectionId is read, not incremented. States built before any successful open carry the
        // latest number, or zero if none.
        return TijUsbConnectionState(
            isDeviceAttached = true,
            isPermissionPending = isPermissionPending,
            isConnected = isConnected,
            deviceId = device.deviceId,
            connectionId = connectionSequence.get(),
            deviceLabel = name,
            driverLabel = driverName,
            vendorId = device.vendorId,
            productId = device.productId,
            statusMessage = statusMessage,
            errorMessage = errorMessage,
        )
    }

    /**
     * Reading USB strings can throw SecurityException before permission is granted. The null it
     * returns here is then dropped from the name.
     */
    private fun safeUsbString(read: () -> String?): String? =
        try {
            read()
        } catch (_: SecurityException) {
            null
        }

    /**
     * Four uppercase hex digits, zero padded: 10 becomes "000A".
     */
    private fun Int.hexId(): String = "%04X".format(this)

    /**
     * API 33 and later use the typed getParcelableExtra. Older versions fall back to the
     * deprecated untyped form.
     */
    private fun usbDevice(intent: Intent?): UsbDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent?.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }

    private companion object {
        /**
         * Permission broadcasts use this action, which the receiver registered in init listens
         * for.
         */
        const val ACTION_USB_PERMISSION = "kr.co.melvadex.work.action.USB_PERMISSION"
        const val BAUD_RATE = 115_200
        /**
         * Milliseconds passed to port.write for each frame.
         */
        const val WRITE_TIMEOUT_MILLIS = 2_000
    }
}
