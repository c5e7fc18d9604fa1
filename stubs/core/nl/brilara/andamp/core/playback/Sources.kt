// Stand-in for the player core, the host that loads the pack: what a pack browses and plays through.
package nl.brilara.andamp.core.playback

import nl.brilara.andamp.core.model.LibraryAlbum
import nl.brilara.andamp.core.model.LibraryArtist
import nl.brilara.andamp.core.model.LibraryGroup
import nl.brilara.andamp.core.model.LibraryPlaylist
import nl.brilara.andamp.core.model.Track

interface BrowseSource {
    val available: Boolean
    suspend fun artists(): List<LibraryArtist>
    suspend fun albums(artistId: String?): List<LibraryAlbum>
    suspend fun tracks(albumId: String): List<Track>
    suspend fun findArtists(query: String, limit: Int): List<LibraryArtist>
    suspend fun search(query: String, limit: Int): List<Track>
    suspend fun playlists(): List<LibraryPlaylist>
    suspend fun playlistTracks(id: String): List<Track>
}

interface BrowseGroups {
    suspend fun folders(): List<LibraryGroup>
    suspend fun folderTracks(id: String): List<Track>
    suspend fun genres(): List<LibraryGroup>
    suspend fun genreTracks(id: String): List<Track>
}

class SourceUnreachable(why: String) : Exception(why)

interface PlaybackBackend {
    fun play()
    fun pause()
    fun seekTo(ms: Long)
    fun release()
}

interface AudioOut {
    val audioSessionId: Int
}

interface NetworkWatch {
    val online: Boolean
}
