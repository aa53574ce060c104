/*
 * Produces a PNG of the first screen at a fixed 393×851 dp xxhdpi size with native graphics. The
 * activity runs against a server started without a saved session.
 */
package com.soltalia.food

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: the stand-in on a free loopback port, MainActivity against it, a PNG of its first screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
class StartAppTest {
    private val stub = StubRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(rule)

    @Test
    fun start() {
        rule.waitForText("Akun login")
        // onRoot().captureToImage() times out under Robolectric; drawing the window's view works
        val view = rule.activity.window.decorView
        // Bitmap.createBitmap throws for a zero width or height, so the window must already be
        // laid out; the wait on "Akun login" ensures this.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // The path is relative to the test run's working directory, and mkdirs creates the missing
        // folders.
        val out = File("target/screenshots/start.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(out.length() > 0)
    }
}
