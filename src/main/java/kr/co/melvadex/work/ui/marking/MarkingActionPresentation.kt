/*
 * Everything the screen needs to render the primary marking button.
 */
package kr.co.melvadex.work.ui.marking

data class MarkingActionPresentation(
    val action: MarkingPrimaryAction,
    val label: String,
    val description: String,
    val enabled: Boolean,
    val showProgress: Boolean = false,
)
