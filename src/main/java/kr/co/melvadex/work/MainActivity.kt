/*
 * Launches the Compose navigation UI and forwards incoming links to DeepLinkManager. Each intent's
 * data URI is tried first; otherwise a "linkUrl" string extra is used, with relative paths turned
 * into absolute URLs first. Both launch intents and intents delivered later through onNewIntent
 * take this same path.
 */
package kr.co.melvadex.work

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import kr.co.melvadex.work.data.DeepLinkManager
import kr.co.melvadex.work.notifications.ensureDefaultNotificationChannel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // DeepLinkManager is initialized before any intent below is routed to it.
        DeepLinkManager.initialize(applicationContext)
        ensureDefaultNotificationChannel(this)

        // Skipping this on recreation keeps a configuration change from replaying the same link.
        if (savedInstanceState == null) {
            handleIncomingIntent(intent)
        }

        enableEdgeToEdge()
        setContent {
            MainNavigation()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This makes later getIntent calls return the newest intent rather than the launch one.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        // 1. 딥링크 데이터 처리
        intent?.data?.let { uri ->
            val handled = DeepLinkManager.handleUri(uri)
            // A rejected URI only shows a long toast saying it is not a valid project QR address.
            if (!handled) {
                Toast.makeText(this, "올바른 프로젝트 QR 주소가 아닙니다.", Toast.LENGTH_LONG).show()
            }
            // When a data URI is present, any linkUrl extra is ignored.
            return
        }

        // 2. Intent extra로 전달받은 linkUrl 처리
        val linkUrl = intent?.getStringExtra("linkUrl")
        if (!linkUrl.isNullOrBlank()) {
            try {
                var uri = Uri.parse(linkUrl)
                // 스킴이 없는 상대경로는 기본 도메인을 붙여 절대 URL로 만든다
                if (uri.scheme == null) {
                    val baseUrl = "https://work.example"
                    val fullUrl = if (linkUrl.startsWith("/")) {
                        "$baseUrl$linkUrl"
                    } else {
                        "$baseUrl/$linkUrl"
                    }
                    uri = Uri.parse(fullUrl)
                }
                // The result is unused here, so unhandled extras give no toast.
                DeepLinkManager.handleUri(uri)
            } catch (e: Exception) {
                // The failure is only logged, and the intent is dropped.
                Log.w("MainActivity", "Failed to parse linkUrl: $linkUrl", e)
            }
        }
    }
}
