/*
 * Runs the pack end to end under Robolectric against a live Subsonic server, whose address and
 * login come from SUBSONIC_URL, SUBSONIC_USER and SUBSONIC_PASSWORD. It then checks PackAnswers,
 * TrackFolders and SubsonicStream on their own, using a fake BrowseSource. Each test instance
 * builds its own pack and keeps those credentials in it. The expected names are those of a fixed
 * test library. Results are compared as sorted, comma-joined names, so server order does not
 * matter.
 */
package nl.brilara.andamp.pack.subsonic

import android.os.Looper.getMainLooper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import nl.brilara.andamp.core.model.LibraryAlbum
import nl.brilara.andamp.core.model.LibraryArtist
import nl.brilara.andamp.core.model.LibraryPlaylist
import nl.brilara.andamp.core.model.Track
import nl.brilara.andamp.core.packapi.PackQuestion
import nl.brilara.andamp.core.playback.BrowseSource
import nl.brilara.andamp.core.playback.NetworkWatch
import nl.brilara.andamp.pack.common.PackAnswers
import nl.brilara.andamp.pack.common.TrackFolders
import nl.brilara.andamp.pack.subsonic.ui.DONATE
import nl.brilara.andamp.pack.subsonic.ui.Kept
import nl.brilara.andamp.pack.subsonic.ui.Tried
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Each job through the pack's start, against the server at SUBSONIC_URL; then their rules. */
@RunWith(RobolectricTestRunner::class)
class SubsonicPackTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val url = System.getenv("SUBSONIC_URL")
    private val user = System.getenv("SUBSONIC_USER")
    private val password = System.getenv("SUBSONIC_PASSWORD")
    /**
     * keep runs at construction, so every test starts signed in; tests that need an empty store
     * call forget first.
     */
    private val pack = SubsonicPack(RuntimeEnvironment.getApplication()).apply { actions.keep(url, user, password) }

    private fun tag(name: String) = compose.onNodeWithTag("pack.$name")

    /**
     * Goes through pack.answer, the same path the core uses, and blocks until the answer arrives.
     */
    private fun ask(kind: String, id: String = "", query: String = "") =
        runBlocking { pack.answer(PackQuestion(kind, id, query)) }

    /**
     * The first id among artists, then albums, then playlists; it throws when all three are empty.
     */
    private fun first(kind: String) = ask(kind).run { artists + albums + playlists }[0]["id"] as String

    /**
     * Uses an item's title when it has one, else its name, so tracks and groups can be listed
     * together.
     */
    private fun names(kind: String, id: String = "", query: String = "") =
        ask(kind, id, query).run { artists + albums + playlists + tracks }.map { "${it["title"] ?: it["name"]}" }.sorted()
            .joinToString()

    @Test
    fun browse() {
        assertEquals("Ada Lane, Bram Oaks", names("artists"))
        assertEquals("Harbour Lights, Quiet Fields", names("albums"))
        assertEquals("Harbour Lights", names("albums", first("artists")))
        assertEquals("Low Tide, Sea Wall", names("tracks", first("albums")))
        assertEquals("Morning", names("search", query = "Morning"))
        assertEquals("Ada Lane", names("findArtists", query = "Ada"))
        assertEquals("Low Tide, Sea Wall", names("playlistTracks", first("playlists")))
        assertEquals("Folk, Jazz", names("genres"))
        // A genre is asked for by its name, which serves as its id.
        assertEquals("Evening, Morning", names("genreTracks", "Folk"))
        // With the store emptied, server() gives null, and the same question must come back marked
        // failed rather than throwing.
        pack.actions.forget()
        assertTrue(ask("artists").failed)
    }

    @Test
    fun folders() {
        // Each folder is named by the directory path that holds its tracks, here artist then
        // album.
        assertEquals("Ada Lane/Harbour Lights, Bram Oaks/Quiet Fields", names("folders"))
        assertEquals("Low Tide, Sea Wall", names("folderTracks", first("folders")))
    }

    @Test
    fun settings() = runBlocking {
        val actions = pack.actions
        // kept() returns the password only as a flag, true here because keep ran in the
        // constructor.
        assertEquals(Kept(url, user, true), actions.kept())
        // A wrong path still reaches an HTTP server, which answers 404, so the result is
        // NotSubsonic rather than NoServer.
        assertEquals(Tried.NotSubsonic(404), actions.test(url + "nothing/", user, password))
        assertTrue(actions.test("nowhere", user, password) is Tried.NoServer)
        // Swapping the port for 1 leaves nothing listening, so the connection itself fails.
        assertTrue(actions.test(url.replace(Regex(":\\d+"), ":1"), user, password) is Tried.NoServer)
        // Expects Reached when the password is empty both in keep and in test, as when a user
        // leaves the box blank after one was kept.
        actions.keep(url, user, "")
        assertEquals(Tried.Reached, actions.test(url, user, ""))
        actions.forget()
        assertEquals(Kept("", "", false), actions.kept())
    }

    @Test
    fun play() {
        val server = SubsonicServer(url, user, password)
        val album = ask("tracks", first("albums")).tracks.map { Track("${it["uri"]}", "${it["defaultName"]}") }
        // A first track with no uri leads the queue, and the backend must pass over it.
        val tracks = listOf(Track(null, "gone.mp3")) + album
        fun stream(track: Track) = SubsonicPlayback.request(server, track, 35)!!.uri
        // Fetches the same song under two names: a .flac name must come back as the stored file,
        // and an .ape name as MP3, because only the extension decides.
        for ((name, type) in listOf("2 Sea Wall.flac" to "audio/flac", "2 Sea Wall.ape" to "audio/mpeg")) {
            val call = SubsonicClient.shared.newCall(Request.Builder().url(stream(tracks[2].copy(defaultName = name))).build())
            assertEquals(type, call.execute().use { it.header("Content-Type") })
        }

        val players = mutableListOf<ShadowMediaPlayer>()
        // Each stream reports a 1000 ms length and no preparation delay, so both album tracks can
        // finish within the 2 seconds idled below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // Dispatchers.Unconfined runs each launched block at once on the calling thread, so play()
        // has started opening before it returns.
        fun play(online: Boolean) = pack.backend(tracks, 0, CoroutineScope(Dispatchers.Unconfined), null, object : NetworkWatch {
            override val online = online
        }).play()
        play(online = false)
        // Offline, play must create no player at all.
        assertEquals(0, players.size)
        play(online = true)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        // One player per album track, in queue order, each given that track's stream URL; the
        // uri-less track gets none.
        assertEquals(tracks.drop(1).map { DataSource.toDataSource(stream(it)) }, players.map { it.dataSource })
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun screen() {
        // Starts from an empty store so the form opens with blank boxes.
        pack.actions.forget()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Changing this key discards the composition and builds the screen anew, which reads
        // kept() into the boxes again.
        val shown = mutableIntStateOf(0)
        activity.setContent { key(shown.intValue) { pack.Settings() } }
        tag("address").performTextInput(url)
        tag("user").performTextInput(user)
        // A wrong password must show the server's own error message; the right one must reach the
        // server.
        val outcomes = listOf("wrong" to "The server refused: Wrong username or password.", password to "Reached the server")
        for ((typed, said) in outcomes) {
            tag("password").performTextReplacement(typed)
            tag("test").performClick()
            // The check runs a network call in a coroutine, so the outcome text is awaited for up
            // to 10 seconds.
            compose.waitUntilExactlyOneExists(hasText(said), 10_000)
        }
        tag("keep").performClick()
        // Rebuilding the screen after Keep shows that address and user were stored.
        shown.intValue = 1
        tag("address").assertTextContains(url)
        tag("user").assertTextContains(user)
        tag("donate").performClick()
        assertEquals(DONATE, shadowOf(activity.application).nextStartedActivity.dataString)
    }

    /**
     * Records each limit the fake source was called with; as a field, it starts as a new list for
     * each test.
     */
    private val asked = mutableListOf<String>()

    /**
     * Five artists, A1 to A5; tracks fails with an error, and playlistTracks throws a
     * CancellationException.
     */
    private inner class Source(override val available: Boolean = true) : BrowseSource {
        val artists = (1..5).map { LibraryArtist("$it", "A$it", 1) }
        override suspend fun artists() = artists
        override suspend fun albums(artistId: String?) = emptyList<LibraryAlbum>()
        override suspend fun tracks(albumId: String): List<Track> = error("broken")
        override suspend fun findArtists(query: String, limit: Int) = artists.take(limit).also { asked += "findArtists $limit" }
        override suspend fun search(query: String, limit: Int) = emptyList<Track>().also { asked += "search $limit" }
        override suspend fun playlists() = emptyList<LibraryPlaylist>()
        override suspend fun playlistTracks(id: String): List<Track> = throw CancellationException()
    }

    /**
     * Asks PackAnswers directly with the query "q" and the given offset and limit, where 0 means
     * none was given.
     */
    private fun answer(kind: String, offset: Int = 0, limit: Int = 0, source: Source? = Source()) =
        runBlocking { PackAnswers { source }.to(PackQuestion(kind, "", "q", offset, limit)) }

    @Test
    fun answersArePagedWithinReach() {
        // Offset 1 and limit 2 over A1 to A5 give A2 and A3, and hasMore because A4 and A5 remain.
        assertEquals(listOf("A2", "A3") to true, answer("artists", 1, 2).run { artists.map { it["name"] } to hasMore })
        // An offset past the end gives an empty page, not an error.
        assertEquals(0, answer("artists", 9, 2).artists.size)
        assertEquals(listOf("A3", "A4"), answer("findArtists", 2, 2).artists.map { it["name"] })
        answer("search")
        // findArtists asks the source for offset plus limit, 2 + 2 = 4, and drops the first two; a
        // search with no limit asks for 200.
        assertEquals(listOf("findArtists 4", "search 200"), asked)
    }

    @Test
    fun failedAnswers() {
        assertTrue(answer("nothing").failed)
        assertTrue(answer("albums", source = Source(available = false)).failed)
        assertEquals(emptyList<String>(), asked)
        // Source does not implement BrowseGroups, so folders cannot be answered.
        assertTrue(answer("folders").failed)
        assertTrue(answer("tracks").failed)
        // Cancellation is not turned into a failed answer; it passes through so coroutine
        // cancellation keeps working.
        assertThrows(CancellationException::class.java) { answer("playlistTracks") }
    }

    @Test
    fun foldersByParent() {
        // Both slash styles count as separators, and folders sort ignoring case, which puts
        // music/ada before music/Bram/Quiet.
        val tracks = listOf("1" to "/music/Bram/Quiet/1.mp3", "2" to "\\music\\ada\\2.mp3", "3" to "/music/Bram/Quiet/3.flac")
        assertEquals(listOf("music/ada", "music/Bram/Quiet"), TrackFolders.of(tracks).folders.map { it.name })
        // With a root given, folders under it are named relative to it, while the others keep
        // their full path.
        assertEquals(listOf("Bram/Quiet", "music/ada"), TrackFolders.of(tracks, listOf("/music/Bram")).folders.map { it.name })
    }

    @Test
    fun transcodedByExtensionAndSdk() {
        // Opus is transcoded only below SDK 21, and the extension's case is ignored.
        assertEquals(listOf(true, false), listOf(20, 21).map { SubsonicStream.transcodes("a.OPUS", it) })
    }
}
