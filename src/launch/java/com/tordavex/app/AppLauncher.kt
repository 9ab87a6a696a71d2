/*
 * Renders the app's first screen in a JVM test with native graphics, so its look and text can be
 * checked without a device. Host setup runs first, then the androidx startup provider, then
 * MainActivity. The main looper is advanced by a second between two Compose idles, so delayed work
 * and the recomposition it causes finish before the root view is drawn into a bitmap and the
 * semantics tree is walked.
 */
package com.tordavex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs TordavexApp and MainActivity in Robolectric, the app's host here, writes a PNG
 * of the screen to target/screen.png and prints the texts on it. `mvn test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Runs before the provider and the activity, so the keystore, sync host, network and
        // microphone grant are already in place when their code first runs.
        RobolectricHost.install(ApplicationProvider.getApplicationContext())
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.tordavex.app.androidx-startup")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            // Advancing the paused main looper lets posted and delayed tasks run, and the second
            // waitForIdle settles the recomposition they trigger.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val root = activity.window.decorView.rootView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            // Collects Text semantics depth-first, each node's own texts before its children's;
            // the unmerged tree keeps texts inside buttons as separate nodes.
            fun texts(node: SemanticsNode): List<String> =
                node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + node.children.flatMap(::texts)
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
            println("screen: target/screen.png")
        }
    }
}
