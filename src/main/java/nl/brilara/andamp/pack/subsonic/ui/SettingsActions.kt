/*
 * Implements SubsonicActions on top of a PackStore. kept reads the stored address, user and
 * filled-in flag. test pings a server built from the screen's fields. keep and forget write to the
 * store and then call announce with the application context. The http factory turns a
 * SubsonicServer into a client, so the ping transport can be swapped.
 */
package nl.brilara.andamp.pack.subsonic.ui

import android.content.Context
import nl.brilara.andamp.pack.subsonic.OkHttpSubsonic
import nl.brilara.andamp.pack.subsonic.Subsonic
import nl.brilara.andamp.pack.subsonic.SubsonicHttp
import nl.brilara.andamp.pack.subsonic.SubsonicReply
import nl.brilara.andamp.pack.subsonic.SubsonicServer
import nl.brilara.andamp.pack.subsonic.pack.PackStore

/** The real one, backed by [PackStore]. */
class SettingsActions(
  context: Context,
  private val store: PackStore,
  private val announce: (Context) -> Unit = {},
  private val http: (SubsonicServer) -> SubsonicHttp = { server -> OkHttpSubsonic(server) },
) : SubsonicActions {
  // The application context is held instead of the context passed in, so a passed activity is not
  // kept alive by this object.
  private val app = context.applicationContext

  override fun kept() = Kept(store.address, store.user, store.filledIn)

  override suspend fun test(address: String, user: String, password: String): Tried {
    // Blank password means "the one already kept".
    val pass = password.ifEmpty { store.password }
    val server = SubsonicServer(address, user, pass)
    // An address that yields no base URL is reported at once, with no network call.
    if (server.base == null) {
      return Tried.NoServer("that is not an address a server could be at")
    }
    // Each reply kind maps to exactly one Tried; for example, Rejected with its status becomes
    // NotSubsonic(status).
    return when (val reply = http(server).get(Subsonic.PING)) {
      is SubsonicReply.Answered -> Tried.Reached
      is SubsonicReply.Unreachable -> Tried.NoServer(reply.why)
      is SubsonicReply.Rejected -> Tried.NotSubsonic(reply.status)
      is SubsonicReply.Refused -> Tried.Refused(reply.why)
    }
  }

  override fun keep(address: String, user: String, password: String) {
    store.address = address
    store.user = user
    // Never clobber a kept password with a blank box.
    if (password.isNotEmpty()) store.password = password
    // announce runs only after the store has been written, so anything it notifies reads the new
    // values.
    told()
  }

  override fun forget() {
    store.forget()
    told()
  }

  private fun told() = announce(app)
}
