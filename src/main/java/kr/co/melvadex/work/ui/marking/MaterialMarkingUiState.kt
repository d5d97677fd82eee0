/*
 * Immutable screen state for material marking: search inputs, fetched projects and BOM items, the
 * selected message, loading flags, an error text and nested printer state.
 */
package kr.co.melvadex.work.ui.marking

import kr.co.melvadex.work.data.remote.MaterialQrMessageResponse
import kr.co.melvadex.work.data.remote.MaterialQrProjectDto
import kr.co.melvadex.work.data.remote.ProjectMarkingBomItemDto

data class MaterialMarkingUiState(
    val projectSearch: String = "",
    val projects: List<MaterialQrProjectDto> = emptyList(),
    val projectTotalCount: Int = 0,
    val selectedProject: MaterialQrProjectDto? = null,
    val bomItems: List<ProjectMarkingBomItemDto> = emptyList(),
    val selectedBomItemId: Long? = null,
    val bomSearch: String = "",
    val selectedMessage: MaterialQrMessageResponse? = null,
    val isLoadingProjects: Boolean = false,
    val isLoadingBom: Boolean = false,
    val isLoadingMessage: Boolean = false,
    val errorMessage: String? = null,
    val marker: MarkerPrintUiState = MarkerPrintUiState(),
) {
    val selectionLocked: Boolean get() = isLoadingMessage || marker.selectionLocked
    /**
     * Resolved by id on each read, so it is null if the selected id is absent from bomItems.
     */
    val selectedBomItem: ProjectMarkingBomItemDto? get() = bomItems.firstOrNull { it.bomItemId == selectedBomItemId }
    /**
     * Preparing needs a project, a BOM item present in the list, no BOM load in flight, no
     * selection lock and a connected printer.
     */
    val canPrepare: Boolean get() = selectedProject != null && selectedBomItem != null && !isLoadingBom && !selectionLocked && marker.connection.isConnected
}
