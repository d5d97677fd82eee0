package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * Body for NotificationsApi.registerDeviceToken; deviceId identifies this installation.
 */
@Serializable
data class NotificationDeviceTokenRequest(
    val platform: String,
    val token: String,
    val deviceId: String,
)
