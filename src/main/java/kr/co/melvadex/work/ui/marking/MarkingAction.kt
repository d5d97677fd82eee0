/*
 * Picks the one primary marking button from screen state, with its text, enabled flag and spinner.
 * Cases are tried in a fixed order and the first match wins. Stop and connection states outrank
 * message loading and starting, so a disconnected marker that still owes a stop shows CONNECT, not
 * STOP.
 */
package kr.co.melvadex.work.ui.marking

fun markingAction(state: MaterialMarkingUiState): MarkingActionPresentation {
    val marker = state.marker
    return when {
        // Checked before the connection so a pending stop stays shown, disabled, even if the USB
        // link drops.
        marker.stopRequested -> MarkingActionPresentation(
            action = MarkingPrimaryAction.STOP,
            label = "정지 요청 중…",
            description = "현재 전송 후 정지 명령을 보냅니다.",
            enabled = false,
            showProgress = true,
        )

        // While permission is pending the button is disabled with progress; the description asks
        // to reconnect first if a stop is still owed.
        !marker.connection.isConnected -> MarkingActionPresentation(
            action = MarkingPrimaryAction.CONNECT,
            label = if (marker.connection.isPermissionPending) "연결 중…" else "마킹기 연결",
            description = if (marker.printState == MarkerPrintState.STOP_REQUIRED || marker.requiresStopCommand) {
                "마킹기를 다시 연결한 뒤 정지 명령을 전송하세요."
            } else {
                "USB로 마킹기를 연결하세요."
            },
            enabled = !marker.connection.isPermissionPending,
            showProgress = marker.connection.isPermissionPending,
        )

        // Reached only with operation not IDLE, since stopRequested returned earlier; the
        // description follows the current phase.
        marker.isBusy -> MarkingActionPresentation(
            action = MarkingPrimaryAction.STOP,
            label = "인쇄 정지",
            description = when (marker.operation) {
                MarkerOperation.DOWNLOADING -> "메시지를 전송하고 있습니다."
                MarkerOperation.APPLYING -> "인쇄 내용 적용 명령을 전송하고 있습니다."
                MarkerOperation.STARTING -> "인쇄 시작 명령을 전송하고 있습니다."
                MarkerOperation.STOPPING -> "인쇄 정지 명령을 전송하고 있습니다."
                MarkerOperation.IDLE -> "명령을 전송하고 있습니다."
            },
            enabled = true,
            showProgress = true,
        )

        marker.printState == MarkerPrintState.START_SENT -> MarkingActionPresentation(
            action = MarkingPrimaryAction.STOP,
            label = "인쇄 정지",
            description = "인쇄 시작 명령을 전송했습니다.",
            enabled = true,
        )

        // Either flag is enough, so a stop owed without the STOP_REQUIRED state still offers STOP.
        marker.printState == MarkerPrintState.STOP_REQUIRED || marker.requiresStopCommand -> MarkingActionPresentation(
            action = MarkingPrimaryAction.STOP,
            label = "인쇄 정지",
            description = "정지 명령을 전송한 뒤 다시 준비하세요.",
            enabled = true,
        )

        // Loading a message offers STOP as a cancel, ranked above canStart.
        state.isLoadingMessage -> MarkingActionPresentation(
            action = MarkingPrimaryAction.STOP,
            label = "준비 취소 · 정지",
            description = "마킹 내용을 불러오고 있습니다.",
            enabled = true,
            showProgress = true,
        )

        marker.canStart -> MarkingActionPresentation(
            action = MarkingPrimaryAction.START,
            label = "인쇄 시작",
            description = "준비가 끝났습니다. 시작을 눌러 주세요.",
            enabled = true,
        )

        else -> MarkingActionPresentation(
            action = MarkingPrimaryAction.PREPARE,
            label = "인쇄 준비",
            description = when {
                // The description names the first missing prerequisite: project, then loaded
                // items, then the selected item.
                state.selectedProject == null -> "프로젝트를 선택하세요."
                state.isLoadingBom -> "품목을 불러오고 있습니다."
                state.selectedBomItem == null -> "품목을 선택하세요."
                else -> "선택한 품목을 마킹기에 보냅니다."
            },
            enabled = state.canPrepare,
            showProgress = false,
        )
    }
}
