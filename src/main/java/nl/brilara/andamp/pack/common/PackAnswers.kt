package nl.brilara.andamp.pack.common

import java.util.concurrent.CancellationException
import nl.brilara.andamp.core.packapi.PackAnswer
import nl.brilara.andamp.core.packapi.PackQuestion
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
    suspend fun to(question: PackQuestion): PackAnswer {
        // A missing or unavailable source answers failed without asking it anything.
        val source = library() ?: return FAILED
        if (!source.available) return FAILED
        return try {
            asked(source, question)
        } catch (e: CancellationException) {
            // Cancellation must be rethrown before the general Exception catch, or a cancelled
            // coroutine would be swallowed and reported as a failed answer.
            throw e
        } catch (unreachable: SourceUnreachable) {
            FAILED
        } catch (e: Exception) {
            FAILED
        }
    }

    /**
     * An empty id for "albums" is passed as null. Any kind not listed here answers failed.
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
        /**
         * This one shared instance is returned for every failure.
         */
        val FAILED = PackAnswer(failed = true)
    }
}
