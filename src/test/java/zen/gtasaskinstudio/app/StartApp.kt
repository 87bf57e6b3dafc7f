/*
 * The README's start command: launches MainActivity in Robolectric (the app's Android host here),
 * lets it settle, prints the texts on the screen and saves a screenshot of the window. Steps in
 * -Dzen.run (separated by ';') drive it: "click:TEXT" clicks, any other step is a file that
 * answers the next document picker (when none is open, Home's Open File button opens one).
 * Not a test: surefire runs it only when named, mvn test -Dtest=StartApp.
 */
package zen.gtasaskinstudio.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @Test fun run() {
        val app = AppDriver().start()
        app.idle(1500)
        for (step in System.getProperty("zen.run").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            if (step.startsWith("click:")) app.click(step.removePrefix("click:"))
            else {
                if (shadowOf(app.activity).peekNextStartedActivityForResult() == null) {
                    app.click(if (app.has("Open File")) "Open File" else "Buka Berkas")
                }
                app.pick(File(step).absoluteFile)
            }
            app.idle(1500)
            println("after $step: " + app.texts().joinToString(" | "))
        }
        println("SCREEN: " + app.texts().joinToString(" | "))
        val shot = File(System.getProperty("zen.shot", "target/screenshot.png")).absoluteFile
        app.screenshot(shot)
        println("SCREENSHOT: $shot")
        app.stop()
    }
}
