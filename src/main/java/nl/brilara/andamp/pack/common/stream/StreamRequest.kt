package nl.brilara.andamp.pack.common.stream

/** [matrix] is true when the stream is the stored file itself, not a transcoding. */
data class StreamRequest(val uri: String, val matrix: Boolean)
