/*
 * Keeps the pack's address, user and password as strings in a private SharedPreferences file. A
 * key never written, or cleared by forget, reads back empty, which turns filledIn false.
 */
package nl.brilara.andamp.pack.subsonic.pack

import android.content.Context

class PackStore(context: Context) {
    private val prefs = context.getSharedPreferences("subsonic-pack", Context.MODE_PRIVATE)

    var address: String
        get() = read("address")
        set(value) = write("address", value)

    var user: String
        get() = read("user")
        set(value) = write("user", value)

    var password: String
        get() = read("password")
        set(value) = write("password", value)

    val filledIn: Boolean get() = address.isNotEmpty() && user.isNotEmpty() && password.isNotEmpty()

    fun forget() = prefs.edit().clear().apply()

    private fun read(name: String) = prefs.getString(name, "").orEmpty()

    /**
     * apply() changes the in-memory values at once and writes to disk in the background, so a read
     * right after sees the new value.
     */
    private fun write(name: String, value: String) = prefs.edit().putString(name, value).apply()
}
