package nl.brilara.andamp.pack.subsonic

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class SubsonicServer(val address: String, val user: String, val password: String) {
    /** The address as an http(s) URL, or null when it is not one. */
    val base: HttpUrl? = address.trim().toHttpUrlOrNull()

    /** An API call's URL, signed in, asking for JSON. */
    fun url(endpoint: String, params: Map<String, String>): HttpUrl? {
        val builder = base?.newBuilder() ?: return null
        builder.addPathSegments("rest/$endpoint")
            .addQueryParameter("u", user)
            .addQueryParameter("p", "enc:" + password.toByteArray().joinToString("") { "%02x".format(it) })
            .addQueryParameter("v", Subsonic.API_VERSION)
            .addQueryParameter("c", Subsonic.CLIENT)
            .addQueryParameter("f", "json")
        params.forEach { (name, value) -> builder.addQueryParameter(name, value) }
        return builder.build()
    }
}
