/*
 * The start command (README, "Start"): starts the Reddit stand-in of stubs/ on its sample data and
 * launches MainActivity under Robolectric pointed at it, optionally with a Reddit link (-Dlink=…)
 * as the intent's data, lets it settle, writes a screenshot (-Dshot=…, target/start-screen.png by
 * default) and prints the text on screen. A returning reader by default; -Dwelcome=1 starts as a
 * first run, on the welcome screen. Named outside surefire's test patterns, so only
 * `mvn test -Dtest=StartApp` runs it.
 */
package io.selvifen.scrollit

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.selvifen.scrollit.data.Prefs
import io.selvifen.scrollit.data.RedditPages
import io.selvifen.scrollit.stubs.RedditStandIn
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val reddit = RedditStandIn()
        System.setProperty(RedditPages.BASE_PROPERTY, reddit.base)
        val context: Context = ApplicationProvider.getApplicationContext()
        if (System.getProperty("welcome") == null) runBlocking { Prefs(context).setWelcomeSeen(true) }
        onlineNetwork(context)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("link")?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // Settled: the feed has posts or a note, or 60 s are up. The app's waits run on the main
            // looper's clock, which only moves when it is run.
            val end = System.currentTimeMillis() + 60_000
            var settled = false
            while (!settled && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
                scenario.onActivity { a -> a.viewModel.state.value.let { settled = !it.loading && (it.posts.isNotEmpty() || it.error != null) } }
            }
            // Pictures and comments of the first post.
            repeat(50) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
            }
            compose.waitForIdle()
            val shot = File(System.getProperty("shot") ?: "target/start-screen.png").absoluteFile
            scenario.onActivity { a ->
                val view = a.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                shot.parentFile?.mkdirs()
                shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Reddit stand-in: ${reddit.base}; screenshot: $shot")
            println("Text on screen:")
            printText(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        }
        System.clearProperty(RedditPages.BASE_PROPERTY)
        reddit.stop()
    }

    private fun printText(node: SemanticsNode) {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            ?: node.config.getOrNull(SemanticsProperties.EditableText)?.text
        val label = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        if (!text.isNullOrBlank()) println("  $text") else if (!label.isNullOrBlank()) println("  [$label]")
        node.children.forEach(::printText)
    }
}

/** Robolectric's network has no capabilities, which the app reads as no network at all: give it a validated one. */
internal fun onlineNetwork(context: Context) {
    val caps = ShadowNetworkCapabilities.newInstance()
    listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        .forEach { shadowOf(caps).addCapability(it) }
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
}
