/*
 * Answers core pack questions by looking up the browse source on every call, dispatching on the
 * question's kind string and cutting the result into a page. PackAnswers.to is the entry point: a
 * missing or unavailable source, an unknown kind, a source without folder/genre grouping, or any
 * thrown exception yields the shared failed answer. The file-level helpers then apply the
 * offset/limit window, map each item with toPack into one list slot, and set hasMore when items
 * remain.
 */
package nl.brilara.andamp.pack.common

import java.util.concurrent.CancellationException
import nl.brilara.andamp.core.model.LibraryAlbum
import nl.brilara.andamp.core.model.LibraryArtist
import nl.brilara.andamp.core.model.LibraryGroup
import nl.brilara.andamp.core.model.LibraryPlaylist
import nl.brilara.andamp.core.model.Track
import nl.brilara.andamp.core.packapi.PackAnswer
import nl.brilara.andamp.core.packapi.PackQuestion
import nl.brilara.andamp.core.packapi.toPack
import nl.brilara.andamp.core.playback.BrowseGroups
import nl.brilara.andamp.core.playback.BrowseSource
import nl.brilara.andamp.core.playback.SourceUnreachable

/**
 * Turns the core's structured questions into answers from the [BrowseSource].
 * Offline or unknown asks answer `failed`.
 */
class PackAnswers(
    private val library: () -> BrowseSource?,
) {
    /**
     * The supplier is called on every question, so a source that appears or goes offline later is
     * picked up without rebuilding this object.
     */
    suspend fun to(question: PackQuestion): PackAnswer {
        val source = library() ?: return FAILED
        if (!source.available) return FAILED
        return try {
            asked(source, question)
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the catch-all below, so a cancelled caller stops
            // instead of receiving a failed answer.
            throw e
        } catch (unreachable: SourceUnreachable) {
            FAILED
        } catch (e: Exception) {
            FAILED
        }
    }

    /**
     * For albums an empty id becomes null. search and findArtists pass reach(), so the source
     * returns at least the items that the later page cut needs.
     */
    private suspend fun asked(source: BrowseSource, question: PackQuestion): PackAnswer = when (question.kind) {
        "albums" -> albums(source.albums(question.id.ifEmpty { null }), question)
        "findArtists" -> artists(source.findArtists(question.query, question.reach()), question)
        "search" -> tracks(source.search(question.query, question.reach()), question)
        "tracks" -> tracks(source.tracks(question.id), question)
        "folders" -> grouped(source) { groups(it.folders(), question) }
        "folderTracks" -> grouped(source) { tracks(it.folderTracks(question.id), question) }
        "genres" -> grouped(source) { groups(it.genres(), question) }
        "genreTracks" -> grouped(source) { tracks(it.genreTracks(question.id), question) }
        "artists" -> artists(source.artists(), question)
        "playlists" -> playlists(source.playlists(), question)
        "playlistTracks" -> tracks(source.playlistTracks(question.id), question)
        else -> FAILED
    }

    // Sources without folder/genre grouping answer `failed`.
    private suspend fun grouped(source: BrowseSource, answer: suspend (BrowseGroups) -> PackAnswer): PackAnswer =
        (source as? BrowseGroups)?.let { answer(it) } ?: FAILED

    private companion object {
        val FAILED = PackAnswer(failed = true)
    }
}

/** How many items a question reaches up to: the offset plus the limit, or a default of 200 when no limit is set. */
internal fun PackQuestion.reach(): Int = if (limit > 0) offset + limit else 200

/** A slice of a list; [more] is `true` while items follow the slice. */
private class Page<T>(val items: List<T>, val more: Boolean)

/**
 * With offset 5 and limit 10, a 20-item list gives items 5 to 14 with more = true, while a 12-item
 * list gives items 5 to 11 with more = false. An offset past the end clamps to an empty page, and
 * a limit of zero or less takes the rest of the list. toList copies the subList view.
 */
private fun <T> List<T>.page(question: PackQuestion): Page<T> {
    val start = question.offset.coerceIn(0, size)
    val end = if (question.limit > 0) (start + question.limit).coerceAtMost(size) else size
    return Page(subList(start, end).toList(), more = end < size)
}

private fun artists(list: List<LibraryArtist>, question: PackQuestion): PackAnswer {
    val page = list.page(question)
    return PackAnswer(artists = page.items.map { it.toPack() }, hasMore = page.more)
}

private fun albums(list: List<LibraryAlbum>, question: PackQuestion): PackAnswer {
    val page = list.page(question)
    return PackAnswer(albums = page.items.map { it.toPack() }, hasMore = page.more)
}

private fun playlists(list: List<LibraryPlaylist>, question: PackQuestion): PackAnswer {
    val page = list.page(question)
    return PackAnswer(playlists = page.items.map { it.toPack() }, hasMore = page.more)
}

// Groups are answered in the playlists slot.
private fun groups(list: List<LibraryGroup>, question: PackQuestion): PackAnswer {
    val page = list.page(question)
    return PackAnswer(playlists = page.items.map { it.toPack() }, hasMore = page.more)
}

/**
 * Each of these helpers fills exactly one slot of the answer and leaves the other slots unset.
 */
private fun tracks(list: List<Track>, question: PackQuestion): PackAnswer {
    val page = list.page(question)
    return PackAnswer(tracks = page.items.map { it.toPack() }, hasMore = page.more)
}
