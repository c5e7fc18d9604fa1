/*
 * Connects Subsonic tracks to the shared stream playback. Each track's address is built only when
 * needed, from whichever server the supplier returns at that moment. The request is marked direct
 * unless SubsonicStream reports that the track's name and the SDK level need transcoding.
 */
package nl.brilara.andamp.pack.subsonic

import android.os.Build
import kotlinx.coroutines.CoroutineScope
import nl.brilara.andamp.core.model.Track
import nl.brilara.andamp.core.playback.AudioOut
import nl.brilara.andamp.core.playback.NetworkWatch
import nl.brilara.andamp.core.playback.PlaybackBackend
import nl.brilara.andamp.pack.common.stream.StreamPlayback
import nl.brilara.andamp.pack.common.stream.StreamRequest

internal object SubsonicPlayback {

    fun backend(
        server: () -> SubsonicServer?,
        tracks: List<Track>,
        startIndex: Int,
        scope: CoroutineScope,
        out: AudioOut?,
        network: NetworkWatch,
    ): PlaybackBackend = StreamPlayback.backend(
        tracks = tracks,
        startIndex = startIndex,
        scope = scope,
        out = out,
        network = network,
        uriFor = { track, positionMs ->
            request(server(), track, Build.VERSION.SDK_INT, positionMs)
        },
    )

    fun request(server: SubsonicServer?, track: Track, sdk: Int, positionMs: Long = 0): StreamRequest? {
        // A missing server, a track with no uri id, or no stream address gives null instead of a
        // request.
        server ?: return null
        val id = track.uri ?: return null
        val url = SubsonicStream.url(server, id, track.defaultName, sdk, positionMs) ?: return null

        return StreamRequest(
            uri = url,
            direct = !SubsonicStream.transcodes(track.defaultName, sdk),
        )
    }
}
