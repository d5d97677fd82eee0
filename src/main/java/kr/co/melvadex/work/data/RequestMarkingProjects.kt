/*
 * Fetches marking projects; the search text is trimmed and sent as null when empty or whitespace
 * only.
 */
package kr.co.melvadex.work.data

import kr.co.melvadex.work.data.remote.NetworkModule
import kr.co.melvadex.work.data.remote.ProjectMarkingProjectListResponse

internal suspend fun requestMarkingProjects(search: String?): ProjectMarkingProjectListResponse =
    NetworkModule.materialQrApi.getProjects(search?.trim()?.takeIf { it.isNotEmpty() })
