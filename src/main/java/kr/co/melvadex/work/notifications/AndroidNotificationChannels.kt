/*
 * Registers the app's default notification channel, reading its ID, name and description from
 * string resources, with default importance. The FCM message handler calls it before each
 * notification is posted, so the channel exists before a notification references its ID.
 */
package kr.co.melvadex.work.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import kr.co.melvadex.work.R

/**
 * [노티피케이션 채널 등록 및 관리 유틸리티]
 * - Android 8.0 (API 26) 이상부터 필수적인 노티피케이션 채널(NotificationChannel)을 등록합니다.
 * - 문자열 리소스를 기반으로 동적인 채널 속성을 구성합니다.
 */
internal fun ensureDefaultNotificationChannel(context: Context) {
    // Channels exist only from API 26, so older devices return without doing anything.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    
    val channelId = context.getString(R.string.default_notification_channel_id)
    val channelName = context.getString(R.string.default_notification_channel_name)
    val channelDescription = context.getString(R.string.default_notification_channel_description)
    
    val importance = NotificationManager.IMPORTANCE_DEFAULT
    val channel = NotificationChannel(channelId, channelName, importance).apply {
        description = channelDescription
    }
    
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Creating a channel whose ID already exists adds no duplicate, so repeated calls do no harm.
    notificationManager.createNotificationChannel(channel)
}
