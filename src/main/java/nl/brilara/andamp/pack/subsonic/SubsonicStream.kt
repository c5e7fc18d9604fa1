package nl.brilara.andamp.pack.subsonic

/** The `stream` call for a song: the stored file, or MP3 when Android can't decode the file's format. */
internal object SubsonicStream {
    private val NEVER_DECODED = setOf("ape", "wma", "wv", "dsf", "dff", "mpc")

    fun transcodes(name: String, sdk: Int): Boolean {
        val extension = name.substringAfterLast('.', "").lowercase()
        return extension in NEVER_DECODED || (extension == "opus" && sdk < 21)
    }

    fun url(server: SubsonicServer, id: String, name: String, sdk: Int, positionMs: Long): String? {
        val params = mutableMapOf("id" to id)
        if (transcodes(name, sdk)) {
            params += listOf("format" to "mp3", "maxBitRate" to "320")
            if (positionMs > 0) params["timeOffset"] = "${positionMs / 1000}"
        } else {
            params["format"] = "raw"
        }
        return server.url(Subsonic.STREAM, params)?.toString()
    }
}
