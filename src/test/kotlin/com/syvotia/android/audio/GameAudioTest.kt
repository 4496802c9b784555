/*
 * Plays the start of the test game's main scene through a GameSession under Robolectric and checks
 * which clips reached MediaPlayers and at what volume. ShadowMediaPlayer records each player as it
 * is created, and DataSource's descriptor transform names a player's source by its offset and the
 * 48 bytes found there. The expected sources are named the same way from Wa2Assets slices and
 * paired with the volume each group should get, so the two maps compare directly.
 */
package com.syvotia.android.audio

import com.syvotia.android.bridge.RenderBackends
import com.syvotia.android.data.SaveStore
import com.syvotia.android.data.Settings
import com.syvotia.android.game.GameSession
import com.syvotia.core.archive.Wa2Assets
import com.syvotia.core.engine.Wa2Engine
import com.syvotia.testing.TestGame
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class GameAudioTest {
    @get:Rule val tmp = TemporaryFolder()

    /** A data source named by its offset and the 48 bytes there, which tell the test's clips apart. */
    private fun sliceKey(channel: FileChannel, offset: Long): String {
        // If fewer than 48 bytes remain, the key holds only the bytes read, and position gives
        // that count.
        val head = ByteBuffer.allocate(48)
        channel.read(head, offset)
        return "$offset:" + String(head.array(), 0, head.position(), Charsets.ISO_8859_1)
    }

    @Test
    fun sceneSoundsReachMediaPlayersWithTheirSlicesAndVolumes() {
        val root = TestGame.build(tmp.newFolder("game"))
        val players = CopyOnWriteArrayList<ShadowMediaPlayer>()
        // Every source reports a 1000 ms length with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // The player's descriptor is read through a stream of its own, left open: the engine closes it.
        DataSource.setFileDescriptorTransform { fd, offset -> sliceKey(FileInputStream(fd).channel, offset) }

        val assets = Wa2Assets(root)
        val engine = Wa2Engine(assets)
        val backend = RenderBackends.create(RuntimeEnvironment.getApplication(), engine)
        val session = GameSession(engine, backend, SaveStore(File(root, "saves")), File(root, "system.json")) { Settings() }
        // The order is shown by the expected map below: 0.5 ends up on the BGM players, 0.25 on SE
        // and 0.8 on VOICE.
        session.audio.setVolumes(0.5f, 0.25f, 0.8f)
        session.startNew(TestGame.SCENE_MAIN)
        // Ticks of 16 ms, at most 100, stop once the first line appears.
        repeat(100) { if (session.line == null) session.tick(16) }

        fun expected(group: String, name: String): DataSource {
            val slice = assets.audio(group, name)!!
            // The expected key is read through a stream that use closes, unlike the players'
            // descriptors.
            return DataSource.toDataSource(FileInputStream(slice.file).use { sliceKey(it.channel, slice.offset) })
        }
        // Both BGM_001 clips are expected, at the same music volume.
        val want = mapOf(
            expected("BGM", "BGM_001_A.OGG") to 0.5f,
            expected("BGM", "BGM_001_B.OGG") to 0.5f,
            expected("SE", TestGame.SE_ONCE) to 0.25f,
            expected("VOICE", TestGame.VOICE_1) to 0.8f,
        )
        // The players are made on the audio thread.
        var got = emptyMap<DataSource?, Float>()
        // Polls up to 500 times, 10 ms apart (about 5 s), until the maps match, since the player
        // list keeps growing while the audio thread works.
        for (attempt in 0 until 500) {
            // associate keeps the last volume for a repeated source, so two players on one clip
            // make a single entry.
            got = players.associate { it.dataSource to it.leftVolume }
            if (got == want) break
            Thread.sleep(10)
        }
        assertEquals(want, got)
        session.dispose()
        assets.close()
    }
}
