package kr.co.melvadex.work.ui.marking

/**
 * Global marker stop is hidden on the Marking screen and shown elsewhere while the marker is busy,
 * has a print state other than idle, or still needs a stop command.
 */
fun MarkerPrintUiState.shouldShowGlobalMarkerStopControl(
    isMarkingScreen: Boolean,
): Boolean {
    if (isMarkingScreen) return false
    // isBusy already includes stopRequested, so a pending stop also keeps this control visible.
    return isBusy ||
        printState != MarkerPrintState.IDLE ||
        requiresStopCommand
}
