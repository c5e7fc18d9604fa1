package nl.brilara.andamp.pack.subsonic.ui

/** The outcome of a connection test. */
sealed interface Tried {
    /**
     * A single shared instance, since this outcome carries no data.
     */
    data object Reached : Tried
    data class Refused(val why: String) : Tried
    data class NotSubsonic(val status: Int) : Tried
    data class NoServer(val why: String) : Tried
}
