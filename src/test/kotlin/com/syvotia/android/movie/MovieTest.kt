/*
 * Checks movie playback in a game session without the native decoder, and the skip gate's tap
 * counting. The first test drives a GameSession over the test game until its second scene asks for
 * a movie. It then composes the backend's Movie in an off-screen scene and moves the main looper's
 * clock, so the notice ends the movie through movieFinished. Finally it ticks on to the scene's
 * next line. The second test calls MovieSkipGate directly.
 */
package com.syvotia.android.movie

import android.os.Looper
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import com.syvotia.android.bridge.RenderBackends
import com.syvotia.android.data.SaveStore
import com.syvotia.android.data.Settings
import com.syvotia.android.game.GameSession
import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.engine.Wa2Engine
import com.syvotia.testing.TestGame
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MovieTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun withoutTheNativeDecoderAMovieEndsThroughTheNoticeAndTheSceneGoesOn() {
        val root = TestGame.build(tmp.newFolder("game"))
        val engine = Wa2Engine(Wa2Assets(root))
        val backend = RenderBackends.create(RuntimeEnvironment.getApplication(), engine)
        val session = GameSession(engine, backend, SaveStore(File(root, "saves")), File(root, "system.json")) { Settings() }
        session.startNew(TestGame.SCENE_SECOND)
        // Up to 100 ticks of 16 ms, about 1.6 s of game time; ticking stops once a movie is set,
        // so the one checked is the first asked for.
        repeat(100) { if (session.movie == null) session.tick(16) }
        assertEquals(TestGame.MOVIE, session.movie)
        assertFalse(NativeMovieDecoder.isAvailable)

        // Effects run on the main looper, whose clock the test moves.
        val scene = ImageComposeScene(320, 240, Density(1f), coroutineContext = Dispatchers.Main) {
            session.movie?.let { backend.Movie(it, session::movieFinished, Modifier.fillMaxSize()) }
        }
        scene.render(0L)
        // At 1000 ms the movie is still up and by 1600 ms it has ended, so the notice ends
        // somewhere between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(TestGame.MOVIE, session.movie)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertNull(session.movie)

        // With the movie finished, the scene must reach its next line within 100 more ticks of 16
        // ms.
        repeat(100) { if (session.line == null) session.tick(16) }
        assertNotNull(session.line)
        scene.close()
        session.dispose()
    }

    @Test
    fun skipGateWantsTwoTapsOnAFirstViewAndOneOtherwise() {
        val first = MovieSkipGate(firstView = true)
        assertFalse(first.requestSkip())
        // On a first view the first tap only arms the hint, which gets a non-zero token; the
        // second tap then skips.
        assertNotEquals(0L, first.hintToken)
        assertTrue(first.requestSkip())
        assertTrue(first.skipped)

        // Once the hint has expired, a tap only arms it again; a stale token leaves a newer hint.
        val expired = MovieSkipGate(firstView = true)
        expired.requestSkip()
        expired.expireHint(expired.hintToken)
        assertFalse(expired.requestSkip())
        expired.expireHint(expired.hintToken - 1)
        assertTrue(expired.requestSkip())

        assertTrue(MovieSkipGate(firstView = false).requestSkip())
    }
}
