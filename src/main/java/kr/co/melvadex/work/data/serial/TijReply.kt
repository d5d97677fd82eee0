/*
 * Fields of one marker reply, keeping both its data bytes and the whole raw frame.
 */
package kr.co.melvadex.work.data.serial

data class TijReply(
    val isAck: Boolean,
    val slave: Int,
    val status: Int,
    val command: Int,
    val data: ByteArray,
    val frame: ByteArray,
)
