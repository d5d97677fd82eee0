/*
 * Calls the ship-complete endpoint for the given id and discards whatever it returns.
 */
package kr.co.melvadex.work.data

import kr.co.melvadex.work.data.remote.NetworkModule

internal suspend fun requestShipComplete(id: Long) {
    NetworkModule.contractsApi.shipComplete(id)
}
