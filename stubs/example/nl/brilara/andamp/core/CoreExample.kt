// The core's part, played under Robolectric: creates the pack, drives every job once and prints what comes back.
// The server's details come from SUBSONIC_URL, SUBSONIC_USER and SUBSONIC_PASSWORD.
package nl.brilara.andamp.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Surface
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import nl.brilara.andamp.core.model.Track
import nl.brilara.andamp.core.packapi.PackQuestion
import nl.brilara.andamp.core.playback.NetworkWatch
import nl.brilara.andamp.pack.subsonic.SubsonicPack
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreExample {
    private val pack = SubsonicPack(RuntimeEnvironment.getApplication())

    private fun ask(kind: String, id: String = "", query: String = "", limit: Int = 0) =
        runBlocking { pack.answer(PackQuestion(kind, id, query, limit = limit)) }.also { println("$kind $id$query:\n  $it") }

    private fun first(kind: String) = ask(kind).run { artists + albums + playlists }.first()["id"] as String

    @Test
    fun run() {
        val (url, user, password) = listOf("URL", "USER", "PASSWORD").map { System.getenv("SUBSONIC_$it") }
        pack.actions.keep(url, user, password)
        println("${pack.actions.kept()}, ${runBlocking { pack.actions.test(url, user, "") }}")
        ask("albums", first("artists"))
        val tracks = ask("tracks", first("albums")).tracks.map { Track(it["uri"] as String, it["defaultName"] as String) }
        ask("search", query = "a")
        ask("findArtists", query = "a")
        ask("playlistTracks", first("playlists"))
        ask("genreTracks", first("genres"))
        ask("folderTracks", first("folders"))
        ask("artists", limit = 1)
        ask("unknown")

        // Robolectric's MediaPlayer stands in for the device; it needs to know how long a stream plays.
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        // The network watch is fixed to online here, so StreamPlayback's open() never stops early
        // for lack of a network.
        val online = object : NetworkWatch {
            override val online = true
        }
        // Dispatchers.Unconfined runs each launched open() at once on the calling thread, so
        // play() has already set up the first player before the main looper is idled.
        pack.backend(tracks, 0, CoroutineScope(Dispatchers.Unconfined), null, online).play()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10))
        println("The player was given ${tracks.map { it.defaultName }}; its states: ${players.map { it.state }}")

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { Surface { pack.Settings() } }
        shadowOf(getMainLooper()).idle()
        val screen = activity.window.decorView
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).also { screen.draw(Canvas(it)) }
        File("target/settings.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
