/*
 * A stateless helper that tries two ways to open a URL in order, each in its own try block, so a
 * throw from the first falls through to the second and a throw from the second ends in a
 * user-facing toast.
 */
package kr.co.melvadex.work.ui.viewer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent

/**
 * 도면 URL을 Chrome Custom Tabs로 열고, 실패하면 일반 브라우저(ACTION_VIEW)로 여는 헬퍼
 */
object BrowserLauncher {
    private const val TAG = "BrowserLauncher"

    fun launchCustomTab(context: Context, url: String) {
        Log.d(TAG, "Drawing viewer open requested")
        try {
            Log.d(TAG, "Opening with Chrome Custom Tabs")

            // The literal is a Long because it exceeds Int.MAX_VALUE; toInt() keeps its bits, so
            // the alpha byte stays 0xFF and the toolbar colour is opaque.
            val headerColor = 0xFF111827.toInt()
            val colorSchemeParams = CustomTabColorSchemeParams.Builder()
                .setToolbarColor(headerColor)
                .build()

            val customTabsIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setDefaultColorSchemeParams(colorSchemeParams)
                .build()

            customTabsIntent.launchUrl(context, Uri.parse(url))
        } catch (e: Exception) {
            Log.w(TAG, "Custom Tabs failed, fallback to ACTION_VIEW: ${e.message}")
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // Without this flag, startActivity throws when the context is not an Activity, so
                // the fallback would fail even with a browser installed.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (fallbackEx: Exception) {
                Log.e(TAG, "Browser launch failed: ${fallbackEx.message}")
                // Reached only after both launch attempts have thrown.
                Toast.makeText(context, "도면을 열 수 있는 브라우저 앱이 설치되어 있지 않습니다.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
