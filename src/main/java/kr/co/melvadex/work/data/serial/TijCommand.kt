/*
 * Marker commands, each pairing its wire command code with a display label and a reply timeout in
 * milliseconds.
 */
package kr.co.melvadex.work.data.serial

enum class TijCommand(
    val code: Int,
    val label: String,
    val replyTimeoutMillis: Int,
) {
    UPDATE_PRINT_CONTENTS(1, "메세지 인쇄 준비(적용)", replyTimeoutMillis = 1200),
    START_PRINT(17, "인쇄 시작", replyTimeoutMillis = 1200),
    STOP_PRINT(18, "인쇄 정지", replyTimeoutMillis = 1200),
    TRIGGER_PRINT(19, "1회 트리거", replyTimeoutMillis = 1200),
    /**
     * Message download waits 3000 ms, longer than the 1200 ms of the control commands.
     */
    DOWNLOAD_MESSAGE_DATA(28, "메세지 전송", replyTimeoutMillis = 3000),
}
