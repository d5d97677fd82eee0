/*
 * Emits a single fixed list of three menu titles to the collecting flow.
 */
package kr.co.melvadex.work.data

import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<List<String>>.emitMenuTitles() {
    val menus = listOf("Dodam Smart Factory System", "Forming PLC Status", "Account Profile")
    emit(menus)
}
