/*
 * Serializable Navigation 3 key with no arguments, so one shared object serves.
 */
package kr.co.melvadex.work

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object Settings : NavKey
