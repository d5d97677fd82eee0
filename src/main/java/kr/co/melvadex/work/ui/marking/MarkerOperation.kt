/*
 * Marker command phases; any value but IDLE counts as busy.
 */
package kr.co.melvadex.work.ui.marking

enum class MarkerOperation {
    IDLE,
    DOWNLOADING,
    APPLYING,
    STARTING,
    STOPPING,
}
