/*
 * Runs MainActivity once under Robolectric, with native graphics and a fixed small screen, against
 * the stub server and reports what the first screen shows. LaunchSession waits for idle, walks the
 * unmerged semantics tree collecting every text, and prints them on one line. It then tries to
 * save a PNG of the root. Launch.main runs that class through JUnitCore and exits with 0 or 1 by
 * the outcome.
 */
package kr.co.melvadex.work.launch

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import kr.co.melvadex.work.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StubServer

/**
 * The app's start here: MainActivity under Robolectric against the stub server on this machine.
 * Not a *Test, so surefire skips it; `mvn -B test-compile exec:exec@launch` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchSession {
    /**
     * Prints the shared stub server's base URL when the class is instantiated, before the rule
     * starts the activity.
     */
    init {
        println("stub server: ${StubServer.shared().baseUrl}")
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        rule.waitForIdle()
        val texts = mutableListOf<String>()
        // A recursive depth-first walk. The unmerged tree keeps child texts that the merged tree
        // would fold into their parent.
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::collect)
        }
        collect(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("SCREEN ${rule.activity.javaClass.simpleName}: ${texts.joinToString(" | ")}")
        // Capture can fail on a machine without native graphics support; the failure is printed
        // instead, so the run still succeeds.
        try {
            val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
            // The file is resolved against the working directory, and each run overwrites the
            // previous start.png.
            val out = File("target/screenshots").apply { mkdirs() }.resolve("start.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("SCREENSHOT ${out.absolutePath}")
        } catch (e: Throwable) {
            println("SCREENSHOT unavailable on this machine: ${e.message}")
        }
    }
}

object Launch {
    @JvmStatic fun main(args: Array<String>) {
        // Each failure is printed with its stack trace; the exit status then tells a calling build
        // step whether the run passed.
        val result = JUnitCore.runClasses(LaunchSession::class.java)
        result.failures.forEach { println(it.trace) }
        println("launcher: ok=${result.wasSuccessful()}")
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}
