package kr.co.melvadex.work.data.serial

import java.util.concurrent.CancellationException

fun tijCommandSpacingMillis(command: TijCommand): Long {
    // Only DOWNLOAD_MESSAGE_DATA gets the longer 3 s gap. Every other command waits 1.2 s.
    return if (command == TijCommand.DOWNLOAD_MESSAGE_DATA) {
        3_000L
    } else {
        1_200L
    }
}

/**
 * Writes the frame once and reads no reply, so rawReceived is always empty and
 * elapsedMillis is 0.
 */
fun writeTijFrameOnce(
    command: TijCommand,
    frame: ByteArray,
    write: (ByteArray) -> Unit,
): TijTransmissionResult {
    // An empty frame is never written, so no write is marked as attempted.
    if (frame.isEmpty()) {
        return TijTransmissionResult(
            command = command,
            frame = frame,
            rawReceived = ByteArray(0),
            reply = null,
            state = TijTransmissionState.NOT_SENT,
            writeAttempted = false,
            bytesWritten = 0,
            elapsedMillis = 0,
            transportError = "전송할 명령이 없습니다.",
        )
    }

    return try {
        write(frame)
        TijTransmissionResult(
            command = command,
            frame = frame,
            rawReceived = ByteArray(0),
            reply = null,
            state = TijTransmissionState.TRANSMITTED,
            writeAttempted = true,
            bytesWritten = frame.size,
            elapsedMillis = 0,
        )
    } catch (exception: CancellationException) {
        // Rethrown so cancellation propagates instead of being reported as a failed write.
        throw exception
    } catch (exception: Exception) {
        // A throwing write leaves it unknown whether bytes reached the device, so bytesWritten
        // stays 0 but the write counts as attempted.
        TijTransmissionResult(
            command = command,
            frame = frame,
            rawReceived = ByteArray(0),
            reply = null,
            state = TijTransmissionState.OUTCOME_UNKNOWN,
            writeAttempted = true,
            bytesWritten = 0,
            elapsedMillis = 0,
            transportError = "${exception::class.simpleName}: ${exception.message.orEmpty()}",
        )
    }
}
