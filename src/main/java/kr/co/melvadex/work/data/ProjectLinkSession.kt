/*
 * Tracks a pending route waiting for navigation and an active route being shown, and writes both
 * as JSON through the save callback. accept queues a route, and navigated promotes the pending
 * route to active. show records a displayed route only while nothing is pending, and requireLogin
 * re-queues the active route. Each mutator is synchronized.
 */
package kr.co.melvadex.work.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kr.co.melvadex.work.ContractContextRoute

class ProjectLinkSession(
    savedState: String?,
    private val save: (String?) -> Unit,
) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Malformed saved state is dropped, so the session starts empty.
     */
    private val restored = savedState?.let { runCatching { json.decodeFromString(SavedProjectLink.serializer(), it) }.getOrNull() }
    private var active = restored?.active
    /**
     * A restored active route with nothing pending is offered again for navigation.
     */
    private val _pendingRoute = MutableStateFlow(restored?.pending ?: restored?.active)
    val pendingRoute: StateFlow<ContractContextRoute?> = _pendingRoute.asStateFlow()

    @Synchronized
    fun accept(route: ContractContextRoute) {
        _pendingRoute.value = route
        persist()
    }

    @Synchronized
    fun navigated(route: ContractContextRoute) {
        // A navigation that does not match the pending route is ignored, and that route stays
        // pending.
        if (_pendingRoute.value != route) return
        active = route
        _pendingRoute.value = null
        persist()
    }

    @Synchronized
    fun show(route: ContractContextRoute?) {
        if (_pendingRoute.value != null || active == route) return
        active = route
        persist()
    }

    @Synchronized
    fun requireLogin() {
        if (_pendingRoute.value == null) _pendingRoute.value = active
        persist()
    }

    @Synchronized
    fun clear() {
        active = null
        _pendingRoute.value = null
        save(null)
    }

    private fun persist() {
        // When both routes are empty it saves null, the same value clear writes.
        val value = if (active == null && _pendingRoute.value == null) null
        else json.encodeToString(SavedProjectLink.serializer(), SavedProjectLink(_pendingRoute.value, active))
        save(value)
    }
}

/**
 * When both contractIds are set, managementNo, contractNo and source are ignored. Otherwise every
 * field except source must match.
 */
internal fun ContractContextRoute.isSameProjectDestination(other: ContractContextRoute): Boolean =
    if (contractId != null && other.contractId != null) {
        contractId == other.contractId &&
            materialId == other.materialId && materialCode == other.materialCode &&
            shipmentReceiptId == other.shipmentReceiptId &&
            shipmentReceiptItemId == other.shipmentReceiptItemId
    } else copy(source = null) == other.copy(source = null)
