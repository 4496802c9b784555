package com.syvotia.android

import com.syvotia.android.data.AssetLocator
import com.syvotia.testing.TestGame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start example (README): MainActivity on a phone under Robolectric, doing the phone's part
 * from the step list in -Dsteps, separated by ';':
 *
 *     tap X,Y | type TEXT | back | wait MS | shot NAME
 *
 * A PNG of the screen goes to target/start/ at the start and after each step
 * (NN-<step>.png; "shot NAME" only names one). -Dgame=DIR first copies the game folder DIR into
 * the app's import folder, as `adb push` would; -Dgame=test puts the test game folder there.
 * -Dscreen gives the screen as Robolectric qualifiers (default: a 1080×2400, 420 dpi phone).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun run() {
        RuntimeEnvironment.setQualifiers(System.getProperty("screen") ?: "w411dp-h914dp-420dpi")
        val game = System.getProperty("game").orEmpty()
        if (game.isNotBlank()) {
            val dir = AssetLocator.importDir(RuntimeEnvironment.getApplication())
            if (game == "test") TestGame.build(dir) else File(game).copyRecursively(dir, overwrite = true)
        }
        val out = File(System.getProperty("out") ?: "target/start")
        out.mkdirs()
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val phone = Phone(controller.get())
        phone.passTime(500)
        phone.shot(File(out, "00-start.png"))
        steps.forEachIndexed { index, step ->
            val verb = step.substringBefore(' ')
            val argument = step.substringAfter(' ', "")
            var name = verb
            when (verb) {
                "tap" -> {
                    val (x, y) = argument.split(',').map { it.trim().toFloat() }
                    phone.tap(x, y)
                }
                "type" -> phone.type(argument)
                "back" -> phone.back()
                "wait" -> phone.passTime(argument.trim().toLong())
                "shot" -> name = argument.trim()
                else -> error("unknown step \"$step\" (tap X,Y | type TEXT | back | wait MS | shot NAME)")
            }
            val png = File(out, "%02d-%s.png".format(index + 1, name))
            phone.shot(png)
            println("step ${index + 1} \"$step\" -> $png")
        }
        controller.pause().stop().destroy()
    }
}
