package id.selnorio.app

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start: the stand-in plus the app, the Katalog laid out, a screenshot in target/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class AppStart {
    @get:Rule val rule = appRule()

    @Test fun start() {
        val app = launchApp()
        rule.waitForText("Keroncong Malam", substring = true)
        Thread.sleep(1500) // let Coil fetch the thumbnails
        rule.waitForIdle()
        screenshot(app, System.getProperty("selnorio.screenshot", "target/start.png"))
    }
}
