package kr.co.melvadex.work.notifications

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * [알림 권한 확인 유틸리티]
 * - POST_NOTIFICATIONS는 Android 13 (API 33)부터 런타임 권한입니다.
 */
internal fun requiresRuntimeNotificationPermission(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

/** 런타임 권한(필요한 경우)이 허용되고 앱 알림이 꺼져 있지 않으면 true. */
internal fun isNotificationPermissionGranted(context: Context): Boolean =
    (!requiresRuntimeNotificationPermission() ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
        NotificationManagerCompat.from(context).areNotificationsEnabled()
