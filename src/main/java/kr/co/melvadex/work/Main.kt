package kr.co.melvadex.work

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * The root tab's key; takes no arguments, so one shared object serves as it.
 */
@Serializable
data object Main : NavKey
