// Stand-in for the player core, the host that loads the pack: its questions and answers.
package nl.brilara.andamp.core.packapi

import java.lang.reflect.Modifier
import nl.brilara.andamp.core.model.LibraryAlbum
import nl.brilara.andamp.core.model.LibraryArtist
import nl.brilara.andamp.core.model.LibraryGroup
import nl.brilara.andamp.core.model.LibraryPlaylist
import nl.brilara.andamp.core.model.Track

data class PackQuestion(val kind: String, val id: String = "", val query: String = "", val offset: Int = 0, val limit: Int = 0)

typealias PackItem = Map<String, Any?>

data class PackAnswer(
    val artists: List<PackItem> = emptyList(),
    val albums: List<PackItem> = emptyList(),
    val playlists: List<PackItem> = emptyList(),
    val tracks: List<PackItem> = emptyList(),
    val hasMore: Boolean = false,
    val failed: Boolean = false,
)

fun LibraryArtist.toPack() = plain(this)
fun LibraryAlbum.toPack() = plain(this)
fun LibraryPlaylist.toPack() = plain(this)
fun LibraryGroup.toPack() = plain(this)
fun Track.toPack() = plain(this)

/** The item's own fields by name. */
private fun plain(item: Any): PackItem = item.javaClass.declaredFields.filterNot { Modifier.isStatic(it.modifiers) }
    .onEach { it.isAccessible = true }.associate { it.name to it.get(item) }
