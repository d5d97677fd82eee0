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
 * Writes the frame once and reads no reply, so responseBytes is always empty and
 * readDurationMillis is 0.
 */
fun writeTijFrameOnce(
    command: TijCommand,
    frame: ByteArray,
    write: (ByteArray) -> Unit,
): TijTransmissionResult {
    // An empty frame is never written and is marked non-retryable.
    if (frame.isEmpty()) {
        return TijTransmissionResult(
            command = command,
            requestBytes = frame,
            responseBytes = ByteArray(0),
            parsedResponse = null,
            transmissionState = TijTransmissionState.NOT_SENT,
            retryAllowed = false,
            bytesWritten = 0,
            readDurationMillis = 0,
            message = "전송할 명령이 없습니다.",
        )
    }

    return try {
        write(frame)
        TijTransmissionResult(
            command = command,
            requestBytes = frame,
            responseBytes = ByteArray(0),
            parsedResponse = null,
            transmissionState = TijTransmissionState.TRANSMITTED,
            retryAllowed = true,
            bytesWritten = frame.size,
            readDurationMillis = 0,
        )
    } catch (exception: CancellationException) {
        // Rethrown so cancellation propagates instead of being reported as a failed write.
        throw exception
    } catch (exception: Exception) {
        // A throwing write leaves it unknown whether bytes reached the device, so bytesWritten
        // stays 0 but retry stays allowed.
        TijTransmissionResult(
            command = command,
            requestBytes = frame,
            responseBytes = ByteArray(0),
            parsedResponse = null,
            transmissionState = TijTransmissionState.OUTCOME_UNKNOWN,
            retryAllowed = true,
            bytesWritten = 0,
            readDurationMillis = 0,
            message = "${exception::class.simpleName}: ${exception.message.orEmpty()}",
        )
    }
}
