// Stand-in for the player core, the host that loads the pack: its library model.
package nl.brilara.andamp.core.model

data class Track(
    val uri: String?,
    val defaultName: String,
    val title: String = defaultName,
    val artist: String = "",
    val album: String = "",
    val durationMs: Long = 0,
)

data class LibraryArtist(val id: String, val name: String, val albumCount: Int)
data class LibraryAlbum(val id: String, val name: String, val artist: String, val year: Int, val songCount: Int)
data class LibraryPlaylist(val id: String, val name: String, val songCount: Int)
data class LibraryGroup(val id: String, val name: String, val count: Int)
