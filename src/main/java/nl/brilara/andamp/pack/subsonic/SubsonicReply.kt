package nl.brilara.andamp.pack.subsonic

import org.json.JSONObject

/** What came back from one API call. */
sealed interface SubsonicReply {
    /** [body] is the `subsonic-response` object. */
    data class Answered(val body: JSONObject) : SubsonicReply

    /** The server said no, or what answered was not a Subsonic server. */
    data class Refused(val why: String) : SubsonicReply

    data class Rejected(val status: Int) : SubsonicReply

    data class Unreachable(val why: String) : SubsonicReply

    companion object {
        fun read(text: String): SubsonicReply {
            val answer = runCatching { JSONObject(text).getJSONObject("subsonic-response") }.getOrNull()
                ?: return Refused("not a Subsonic answer")
            if (answer.optString("status") == "ok") return Answered(answer)
            return Refused(answer.optJSONObject("error")?.optString("message").orEmpty().ifEmpty { "the server said no" })
        }
    }
}
