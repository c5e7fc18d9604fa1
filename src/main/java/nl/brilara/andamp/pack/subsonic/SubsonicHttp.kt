/*
 * Makes one suspending GET of a Subsonic endpoint and answers with a SubsonicReply.
 */
package nl.brilara.andamp.pack.subsonic

interface SubsonicHttp {
    suspend fun get(endpoint: String, params: Map<String, String> = emptyMap()): SubsonicReply
}
