/*
 * Sends each Subsonic request as an OkHttp GET and turns the outcome into a SubsonicReply. A
 * missing server address or a transport failure becomes Unreachable, a non-2xx status becomes
 * Rejected, and a readable body goes to SubsonicReply.read. The callback call is wrapped in a
 * suspending coroutine, so callers simply await the reply.
 */
package nl.brilara.andamp.pack.subsonic

import java.io.IOException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class OkHttpSubsonic(
    private val server: SubsonicServer,
    private val client: OkHttpClient = SubsonicClient.shared,
) : SubsonicHttp {

    override suspend fun get(endpoint: String, params: Map<String, String>): SubsonicReply {
        val url = server.url(endpoint, params)
            ?: return SubsonicReply.Unreachable("no server address")

        return url.fetched()
    }

    private suspend fun HttpUrl.fetched(): SubsonicReply = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(Request.Builder().url(this).build())
        // Cancelling the waiting coroutine also cancels the HTTP call, so an abandoned request
        // stops using its connection.
        continuation.invokeOnCancellation { call.cancel() }

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resume(SubsonicReply.Unreachable(e.message ?: e.javaClass.simpleName))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response however reply() ends, which frees the connection.
                continuation.resume(response.use { it.reply() })
            }
        })
    }

    private fun Response.reply(): SubsonicReply {
        if (!isSuccessful) return SubsonicReply.Rejected(code)

        // If the body fails part way through reading, the result is Unreachable instead of a
        // thrown exception.
        return runCatching { body.string() }.getOrNull()
            ?.let { SubsonicReply.read(it) }
            ?: SubsonicReply.Unreachable("the answer stopped part way")
    }
}
