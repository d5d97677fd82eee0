/*
 * Outcome of one sendOnce call: the frame sent, raw bytes received, any reply, the state, write
 * details, elapsed time and an optional transport error.
 */
package kr.co.melvadex.work.data.serial

data class TijTransmissionResult(
    val command: TijCommand,
    val frame: ByteArray,
    val rawReceived: ByteArray,
    val reply: TijReply?,
    val state: TijTransmissionState,
    val writeAttempted: Boolean,
    val bytesWritten: Int,
    val elapsedMillis: Long,
    val transportError: String? = null,
)
