package com.example.sophiaquest

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (the README's start command), not a test: its name keeps it out of the test run.
 * Robolectric, the host, launches MainActivity as Android does (create, start, resume); once the
 * first screen has settled, its texts are printed and target/start.png is saved.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // An empty substring matches any node with text, so this waits until the first screen has
        // composed something.
        compose.waitUntil(timeoutMillis = WAIT) { compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().isNotEmpty() } // the stored setting is read
        println("On screen:")
        // The unmerged tree lists texts inside merged nodes, such as buttons, one by one.
        compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts().forEach { println("  $it") }
        // The relative path resolves against the working directory of the run.
        val png = File("target/start.png")
        png.outputStream().use { screenshot(compose.activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }
}
