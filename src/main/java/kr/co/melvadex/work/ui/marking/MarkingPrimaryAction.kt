/*
 * Kind of primary button chosen by markingAction for the marking screen.
 */
package kr.co.melvadex.work.ui.marking

enum class MarkingPrimaryAction {
    CONNECT,
    PREPARE,
    START,
    STOP,
}
