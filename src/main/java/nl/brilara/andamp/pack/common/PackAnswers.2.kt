package nl.brilara.andamp.pack.common

import nl.brilara.andamp.core.model.LibraryAlbum
import nl.brilara.andamp.core.model.LibraryArtist
import nl.brilara.andamp.core.model.LibraryGroup
import nl.brilara.andamp.core.model.LibraryPlaylist
import nl.brilara.andamp.core.model.Track
import nl.brilara.andamp.core.packapi.toPack
import nl.brilara.andamp.core.packapi.PackAnswer
import nl.brilara.andamp.core.packapi.PackQuestion

/** How many items a question reaches up to: the offset plus the limit, or a default of 200 when no limit is set. */
internal fun PackQuestion.reach(): Int = if (limit > 0) offset + limit else 200

/** A slice of a list; [more] is `true` while items follow the slice. */
private class Page<T>(val items: List<T>, val more: Boolean)

private fun <T> List<T>.page(question: PackQuestion): Page<T> {
    val start = question.offset.coerceIn(0, size)
    val end = if (question.limit > 0) (start + question.limit).coerceAtMost(size) else size
    return Page(subList(start, end).toList(), more = end < size)
}

internal fun List<LibraryArtist>.artists(question: PackQuestion): PackAnswer {
    val page = page(question)
    return PackAnswer(artists = page.items.map { it.toPack() }, hasMore = page.more)
}

internal fun List<LibraryAlbum>.albums(question: PackQuestion): PackAnswer {
    val page = page(question)
    return PackAnswer(albums = page.items.map { it.toPack() }, hasMore = page.more)
}

internal fun List<LibraryPlaylist>.playlists(question: PackQuestion): PackAnswer {
    val page = page(question)
    return PackAnswer(playlists = page.items.map { it.toPack() }, hasMore = page.more)
}

// Groups are answered in the playlists slot.
internal fun List<LibraryGroup>.groups(question: PackQuestion): PackAnswer {
    val page = page(question)
    return PackAnswer(playlists = page.items.map { it.toPack() }, hasMore = page.more)
}

internal fun List<Track>.tracks(question: PackQuestion): PackAnswer {
    val page = page(question)
    return PackAnswer(tracks = page.items.map { it.toPack() }, hasMore = page.more)
}
