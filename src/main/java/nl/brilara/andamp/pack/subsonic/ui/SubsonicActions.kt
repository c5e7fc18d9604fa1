package nl.brilara.andamp.pack.subsonic.ui

/**
 * What the config screen asks.
 */
interface SubsonicActions {
  /** What is kept, as the screen is allowed to show it. */
  fun kept(): Kept

  /**
   * Only tries the details; keep is what stores them.
   */
  suspend fun test(address: String, user: String, password: String): Tried

  fun keep(address: String, user: String, password: String)

  fun forget()
}
