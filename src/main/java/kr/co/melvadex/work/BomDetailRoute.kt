/*
 * Serializable navigation key carrying two ids and an optional title that defaults to null.
 */
package kr.co.melvadex.work

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class BomDetailRoute(val contractId: Long, val bomId: Long, val title: String? = null) : NavKey
