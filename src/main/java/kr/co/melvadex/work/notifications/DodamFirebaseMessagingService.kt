/*
 * Handles FCM token refreshes and incoming push messages. A new token is stored locally and, when
 * NetworkModule holds an access token, registered in the background on an IO coroutine. A message
 * is shown only with notification permission: the channel is ensured, title and body are picked,
 * and a notification is posted whose tap opens MainActivity with the linkUrl and notificationId
 * extras.
 */
package kr.co.melvadex.work.notifications

import android.app.PendingIntent
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import kr.co.melvadex.work.MainActivity
import kr.co.melvadex.work.R
import kr.co.melvadex.work.data.local.SessionManager
import kr.co.melvadex.work.data.remote.NetworkModule

/**
 * [도담배움터 FCM 메시징 서비스]
 * - 기기의 FCM 토큰 갱신 및 푸시 알림 수신을 담당하는 서비스입니다.
 * - NotificationCompat을 활용하여 푸시 클릭 시 linkUrl과 notificationId를 MainActivity로 전달하는 PendingIntent를 구축합니다.
 */
class DodamFirebaseMessagingService : FirebaseMessagingService() {

    private val TAG = "DodamFCMService"
    /**
     * SupervisorJob keeps one failed registration from cancelling later launches, and
     * Dispatchers.IO keeps the network call off the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        Log.d(TAG, "onNewToken: received new token update.")
        val sessionManager = SessionManager(applicationContext)
        // The token is saved before the login check, so it is kept even when no registration is
        // started.
        sessionManager.saveFcmToken(token)

        // Fire-and-forget 등록 (로그인되어 있는 경우)
        val accessToken = NetworkModule.accessToken
        // A null or blank access token means registration is skipped.
        if (!accessToken.isNullOrBlank()) {
            serviceScope.launch {
                FcmTokenRegistrar.registerToken(applicationContext, token)
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "onMessageReceived: push message received.")

        // POST_NOTIFICATIONS 런타임 권한 가드
        if (!isNotificationPermissionGranted(applicationContext)) {
            Log.d(TAG, "POST_NOTIFICATIONS permission not granted. Skipping push display.")
            return
        }

        ensureDefaultNotificationChannel(applicationContext)

        // The notification payload wins, then the data map, then fixed text; a data-only message
        // with title "A" shows "A".
        val title = remoteMessage.notification?.title ?: remoteMessage.data["title"] ?: "새 알림"
        val body = remoteMessage.notification?.body ?: remoteMessage.data["body"] ?: "새 알림이 도착했습니다."
        val notificationIdStr = remoteMessage.data["notificationId"]
        val linkUrl = remoteMessage.data["linkUrl"]

        // 메인 액티비티로 전달할 딥링크 인텐트 정의
        val intent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a service, and CLEAR_TOP reuses an
            // existing MainActivity and removes activities above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("linkUrl", linkUrl)
            putExtra("notificationId", notificationIdStr)
        }

        // 고유 식별자 요청 코드 정의
        val requestCode = notificationIdStr?.hashCode() ?: System.currentTimeMillis().toInt()

        // 플래그 고정: FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT (API 23+)
        val pendingIntent = PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val channelId = getString(R.string.default_notification_channel_id)

        // 전경 노티피케이션 전개
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        try {
            val notificationManager = NotificationManagerCompat.from(this)
            // A numeric ID makes a repeat message replace the earlier notification, while a
            // missing or non-numeric ID falls back to the time, giving a new one.
            val id = notificationIdStr?.toIntOrNull() ?: System.currentTimeMillis().toInt()
            
            // Permission is checked again right before notify, and a SecurityException is still
            // caught below.
            if (isNotificationPermissionGranted(this)) {
                notificationManager.notify(id, notificationBuilder.build())
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "SecurityException while presenting notification", e)
        } catch (e: Exception) {
            Log.w(TAG, "Error showing notification", e)
        }
    }
}
