/*
 * Print lifecycle; any value but IDLE locks selection and blocks starting.
 */
package kr.co.melvadex.work.ui.marking

enum class MarkerPrintState {
    IDLE,
    START_SENT,
    STOP_REQUIRED,
}
