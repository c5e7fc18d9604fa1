/*
 * Browses a Subsonic server's artists, albums, tracks, playlists, genres and folders. Each query
 * becomes one or more endpoint calls through SubsonicHttp, and the JSON answers are mapped to core
 * model types. Every call goes through ask, which takes an array out of one named holder object
 * and throws SourceUnreachable for any other reply. paged repeats a call with growing offsets
 * until it gets a short page. Folders have no endpoint of their own; they are built from the paths
 * of every song returned by an empty-query search.
 */
package nl.brilara.andamp.pack.subsonic

import nl.brilara.andamp.core.model.LibraryAlbum
import nl.brilara.andamp.core.model.LibraryArtist
import nl.brilara.andamp.core.model.LibraryGroup
import nl.brilara.andamp.core.model.LibraryPlaylist
import nl.brilara.andamp.core.model.Track
import nl.brilara.andamp.core.packapi.PackAnswer
import nl.brilara.andamp.core.packapi.PackQuestion
import nl.brilara.andamp.core.playback.BrowseGroups
import nl.brilara.andamp.core.playback.BrowseSource
import nl.brilara.andamp.core.playback.SourceUnreachable
import nl.brilara.andamp.pack.common.TrackFolders
import org.json.JSONArray
import org.json.JSONObject

/** The library on one Subsonic server, as the core browses it. A reply other than an answer throws [SourceUnreachable]. */
class SubsonicLibrary(
    private val server: SubsonicServer,
    private val http: SubsonicHttp = OkHttpSubsonic(server),
) : BrowseSource, BrowseGroups {
    /**
     * This is true whenever the server has a base address, and no request is made to check it.
     */
    override val available: Boolean get() = server.base != null

    override suspend fun artists() =
        ask(Subsonic.GET_ARTISTS, "artists", "index").flatMap { it.optJSONArray("artist").objects() }.map(::artist)

    /**
     * With no artist, every album is fetched alphabetically in pages of PAGE. With an artist, only
     * that artist's albums are fetched, in a single call.
     */
    override suspend fun albums(artistId: String?) = if (artistId == null) {
        paged {
            ask(Subsonic.GET_ALBUM_LIST, "albumList2", "album", "type" to "alphabeticalByName", "size" to "$PAGE", "offset" to "$it")
        }
    } else {
        ask(Subsonic.GET_ARTIST, "artist", "album", "id" to artistId)
    }.map(::album)

    override suspend fun tracks(albumId: String) = ask(Subsonic.GET_ALBUM, "album", "song", "id" to albumId).map(::track)

    /**
     * An album count and song count of zero keep albums and songs out of the answer.
     */
    override suspend fun findArtists(query: String, limit: Int) = ask(
        Subsonic.SEARCH, "searchResult3", "artist",
        "query" to query, "artistCount" to "$limit", "albumCount" to "0", "songCount" to "0",
    ).map(::artist)

    /**
     * Song search takes the first limit matches, starting at offset 0.
     */
    override suspend fun search(query: String, limit: Int) = songs(query, limit, 0).map(::track)

    override suspend fun playlists() = ask(Subsonic.GET_PLAYLISTS, "playlists", "playlist")
        .map { LibraryPlaylist(it.optString("id"), it.optString("name"), it.count("songCount")) }

    override suspend fun playlistTracks(id: String) = ask(Subsonic.GET_PLAYLIST, "playlist", "entry", "id" to id).map(::track)

    /**
     * Genres have no separate id, so the name serves as both id and title. genreTracks later sends
     * that name back as the genre parameter.
     */
    override suspend fun genres() = ask(Subsonic.GET_GENRES, "genres", "genre")
        .map { LibraryGroup(it.optString("value"), it.optString("value"), it.count("songCount")) }

    override suspend fun genreTracks(id: String) = paged {
        ask(Subsonic.GET_SONGS_BY_GENRE, "songsByGenre", "song", "genre" to id, "count" to "$PAGE", "offset" to "$it")
    }.map(::track)

    /**
     * Every folder call fetches all songs on the server, one request per PAGE songs, so its cost
     * grows with the library.
     */
    override suspend fun folders() = folders(everySong()).groups()

    override suspend fun folderTracks(id: String): List<Track> {
        // Keying by id lets the folder's track ids map back to their songs. A duplicate id keeps
        // the last song, and any id with no song is dropped.
        val songs = everySong().associateBy { it.optString("id") }
        return folders(songs.values).trackIds(id).mapNotNull { songs[it] }.map(::track)
    }

    private fun folders(songs: Collection<JSONObject>) =
        TrackFolders.of(songs.map { it.optString("id") to it.optString("path") })

    /**
     * Searches with an empty query, offset by the number of songs gathered so far.
     */
    private suspend fun everySong() = paged { songs("", PAGE, it) }

    private suspend fun songs(query: String, count: Int, offset: Int) = ask(
        Subsonic.SEARCH, "searchResult3", "song",
        "query" to query, "songCount" to "$count", "songOffset" to "$offset", "artistCount" to "0", "albumCount" to "0",
    )

    /** Pages of [PAGE] until a short one. */
    private suspend fun paged(page: suspend (offset: Int) -> List<JSONObject>): List<JSONObject> {
        val all = mutableListOf<JSONObject>()
        do {
            // The offset is the count gathered so far. With 1,200 songs, pages at 0, 500 and 1,000
            // return 500, 500 and 200, and the short last page ends the loop. A library of exactly
            // 1,000 takes one more call, which returns 0.
            val got = page(all.size)
            all += got
        } while (got.size == PAGE)
        return all
    }

    /** The objects in the array [list] of the answer's object [holder]. */
    private suspend fun ask(endpoint: String, holder: String, list: String, vararg params: Pair<String, String>) =
        when (val reply = http.get(endpoint, mapOf(*params))) {
            is SubsonicReply.Answered -> reply.body.optJSONObject(holder)?.optJSONArray(list).objects()
            is SubsonicReply.Refused -> throw SourceUnreachable(reply.why)
            is SubsonicReply.Rejected -> throw SourceUnreachable("HTTP ${reply.status}")
            is SubsonicReply.Unreachable -> throw SourceUnreachable(reply.why)
        }

    private fun album(it: JSONObject) =
        LibraryAlbum(it.optString("id"), it.optString("name"), it.optString("artist"), it.count("year"), it.count("songCount"))

    private fun artist(it: JSONObject) = LibraryArtist(it.optString("id"), it.optString("name"), it.count("albumCount"))

    // The uri is the song's id; the name is the file's, the last segment of its path.
    private fun track(it: JSONObject) = Track(
        it.optString("id"), it.optString("path").substringAfterLast('/'),
        it.optString("title"), it.optString("artist"), it.optString("album"), it.optLong("duration") * 1000,
    )

    private companion object {
        // Page size for paged calls; paged stops at the first page shorter than this.
        const val PAGE = 500
    }
}

/**
 * -1 marks a field that is absent or not a number, so it is never taken for a real zero.
 */
internal fun JSONObject.count(name: String): Int =
    if (has(name)) optInt(name, -1) else -1

/**
 * A missing array reads as empty, and entries that are not objects are skipped.
 */
internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * A negative offset starts at 0.
 */
internal fun PackQuestion.from(): Int = offset.coerceAtLeast(0)

/**
 * A limit of zero or less means 500.
 */
internal fun PackQuestion.size(): Int = if (limit <= 0) 500 else limit

/**
 * Cuts the list to the question's window and passes it to into, along with whether items follow.
 * With 10 items, offset 8 and limit 5 gives items 8 and 9 with more false, and offset 20 gives an
 * empty page. A limit of zero or less takes everything from the offset onward.
 */
internal fun <T> List<T>.page(question: PackQuestion, into: (Page<T>) -> PackAnswer): PackAnswer {
    val start = question.from().coerceAtMost(size)
    val end = if (question.limit <= 0) size else (start + question.limit).coerceAtMost(size)

    return into(Page(subList(start, end).toList(), more = end < size))
}
