package nl.brilara.andamp.pack.common.stream

/** [direct] is true when the stream is the stored file itself, not a transcoding. */
data class StreamRequest(val uri: String, val direct: Boolean)
