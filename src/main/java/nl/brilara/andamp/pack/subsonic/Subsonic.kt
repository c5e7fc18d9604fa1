/*
 * Holds the client name and API version string for Subsonic requests, and the endpoint names this
 * pack calls. getAlbumList2 and search3 are the protocol's ID3-tag variants.
 */
package nl.brilara.andamp.pack.subsonic

internal object Subsonic {
    const val CLIENT = "andamp"
    const val API_VERSION = "1.16.1"

    const val PING = "ping"

    const val GET_ALBUM_LIST = "getAlbumList2"

    const val GET_ALBUM = "getAlbum"

    const val GET_ARTIST = "getArtist"

    const val GET_ARTISTS = "getArtists"

    const val GET_PLAYLIST = "getPlaylist"

    const val GET_PLAYLISTS = "getPlaylists"

    const val STREAM = "stream"

    const val SEARCH = "search3"

    const val COVER_ART = "getCoverArt"

    const val GET_GENRES = "getGenres"

    const val GET_SONGS_BY_GENRE = "getSongsByGenre"
}
