package kr.co.melvadex.work.data

/**
 * The signed-in user as the login response and the stored session give it; email may be absent.
 */
data class UserData(
    val employeeId: String,
    val name: String,
    val email: String?,
    val permissionCodes: List<String>,
)
