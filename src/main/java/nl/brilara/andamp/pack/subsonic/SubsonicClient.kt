/*
 * Builds one OkHttpClient lazily on first use and shares it. Connect and read each allow 15
 * seconds and a whole call 60, and fastFallback tries IPv4 and IPv6 addresses concurrently.
 */
package nl.brilara.andamp.pack.subsonic

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object SubsonicClient {
    private const val TIMEOUT_S = 15L
    private const val CALL_TIMEOUT_S = 60L

    val shared: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_S, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_S, TimeUnit.SECONDS)
            .callTimeout(CALL_TIMEOUT_S, TimeUnit.SECONDS)

            .fastFallback(true)
            .build()
    }
}
