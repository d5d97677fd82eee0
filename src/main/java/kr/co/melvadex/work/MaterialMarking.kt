/*
 * Argument-free serializable navigation key; its single instance identifies one destination.
 */
package kr.co.melvadex.work

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object MaterialMarking : NavKey
