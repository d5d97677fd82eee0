/*
 * Possible outcomes of one transmission, from not sent or unknown to confirmed or rejected by the
 * device.
 */
package kr.co.melvadex.work.data.serial

enum class TijTransmissionState {
    TRANSMITTED,
    DEVICE_CONFIRMED,
    DEVICE_REJECTED,
    OUTCOME_UNKNOWN,
    NOT_SENT,
}
