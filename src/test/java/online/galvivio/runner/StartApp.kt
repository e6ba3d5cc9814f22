package online.galvivio.runner

import android.content.Intent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testing.StandInRunner
import testing.Ui

/**
 * The start command (README), not a test: launches MainActivity under Robolectric with both stand-ins running, lets it
 * load, saves a screenshot and prints the screen's text. `-Dextras=demo_route=pit,demo_watcher=dozing` gives the
 * launch extras ("true"/"false" as booleans), `-Dwait=` the milliseconds to let it load, `-Dshot=` the PNG file.
 */
@RunWith(StandInRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        for (pair in System.getProperty("extras").orEmpty().split(',').filter { '=' in it }) {
            val (key, value) = pair.split('=', limit = 2)
            if (value == "true" || value == "false") intent.putExtra(key, value.toBoolean()) else intent.putExtra(key, value)
        }
        val ui = Ui.start(MainActivity::class.java, intent)
        ui.idle(System.getProperty("wait", "8000").toLong())
        val shot = File(System.getProperty("shot", "target/screen.png")).absoluteFile
        ui.screenshot(shot)
        println("screenshot: $shot")
        ui.texts().forEach(::println)
    }
}
