/*
 * Groups the marking screen's user-event callbacks into one value; each defaults to a no-op, so
 * callers supply only the handlers they need.
 */
package kr.co.melvadex.work.ui.marking

/**
 * Data-class equality compares these lambdas by identity, so copies sharing the same handler
 * objects compare equal.
 */
data class MarkingScreenActions(
    val onRefresh: () -> Unit = {},
    val onProjectSearchChange: (String) -> Unit = {},
    val onProjectSearch: () -> Unit = {},
    val onProjectSelect: (Long) -> Unit = {},
    val onBomSearchChange: (String) -> Unit = {},
    val onBomSelect: (Long) -> Unit = {},
    val onConnectOrDisconnect: () -> Unit = {},
    val onPrepare: () -> Unit = {},
    val onStart: () -> Unit = {},
    val onStop: () -> Unit = {},
)
