/*
 * Forwards a logout request unchanged to the given repository's logout.
 */
package kr.co.melvadex.work.ui.settings

import kr.co.melvadex.work.data.DataRepository

fun logout(repository: DataRepository) {
    repository.logout()
}
