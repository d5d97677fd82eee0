package kr.co.melvadex.work

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** 프로젝트 검색 화면의 내비게이션 키 */
@Serializable data object ProjectSearch : NavKey
