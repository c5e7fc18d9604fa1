package nl.brilara.andamp.pack.subsonic.ui

/** What is kept, as the screen shows it. */
data class Kept(val address: String, val user: String, val signedIn: Boolean)
