package nl.brilara.andamp.pack.common.stream

import android.media.MediaPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.brilara.andamp.core.model.Track
import nl.brilara.andamp.core.playback.AudioOut
import nl.brilara.andamp.core.playback.NetworkWatch
import nl.brilara.andamp.core.playback.PlaybackBackend

/** Plays a queue of tracks one after another on Android's [MediaPlayer], from the streams [uriFor] gives. */
object StreamPlayback {
    fun backend(
        tracks: List<Track>,
        startIndex: Int,
        scope: CoroutineScope,
        out: AudioOut?,
        network: NetworkWatch,
        uriFor: (Track, Long) -> StreamRequest?,
    ): PlaybackBackend = object : PlaybackBackend {
        var index = startIndex
        var player: MediaPlayer? = null
        var playing: StreamRequest? = null

        override fun play() {
            player?.start() ?: scope.launch { open(index, 0) }
        }

        override fun pause() {
            player?.takeIf { it.isPlaying }?.pause()
        }

        // A stored file seeks in the player; a transcoded stream is asked for anew from that point.
        override fun seekTo(ms: Long) {
            val request = playing ?: return
            if (request.direct) player?.seekTo(ms.toInt()) else scope.launch { open(index, ms) }
        }

        override fun release() {
            player?.release()
            player = null
            playing = null
        }

        // Starts the first track from [from] on that has a stream; none while offline.
        fun open(from: Int, positionMs: Long) {
            if (!network.online) return
            for (at in from until tracks.size) {
                val request = uriFor(tracks[at], if (at == from) positionMs else 0) ?: continue
                release()
                index = at
                playing = request
                player = MediaPlayer().apply {
                    out?.let { audioSessionId = it.audioSessionId }
                    setOnPreparedListener { it.start() }
                    setOnCompletionListener { scope.launch { open(index + 1, 0) } }
                    setDataSource(request.uri)
                    prepareAsync()
                }
                return
            }
        }
    }
}
