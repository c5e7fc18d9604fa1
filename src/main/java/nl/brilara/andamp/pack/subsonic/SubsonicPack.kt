/*
 * Ties the Subsonic pack together around one PackStore. The settings actions write address, user
 * and password into it. Answers and playback never hold a server of their own: they call server()
 * each time they need one, so a change kept on the settings screen reaches the next question or
 * stream without rebuilding anything.
 */
package nl.brilara.andamp.pack.subsonic

import android.content.Context
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import nl.brilara.andamp.core.model.Track
import nl.brilara.andamp.core.packapi.PackAnswer
import nl.brilara.andamp.core.packapi.PackQuestion
import nl.brilara.andamp.core.playback.AudioOut
import nl.brilara.andamp.core.playback.NetworkWatch
import nl.brilara.andamp.pack.common.PackAnswers
import nl.brilara.andamp.pack.subsonic.pack.PackStore
import nl.brilara.andamp.pack.subsonic.ui.SettingsActions
import nl.brilara.andamp.pack.subsonic.ui.SubsonicActions
import nl.brilara.andamp.pack.subsonic.ui.SubsonicSettings

/** The pack's start: the core creates it with its Context, and it creates the rest. */
class SubsonicPack(context: Context, announce: (Context) -> Unit = {}) {
    private val store = PackStore(context)

    val actions: SubsonicActions = SettingsActions(context, store, announce)

    private val answers = PackAnswers { server()?.let { SubsonicLibrary(it) } }

    suspend fun answer(question: PackQuestion): PackAnswer = answers.to(question)

    fun backend(tracks: List<Track>, startIndex: Int, scope: CoroutineScope, out: AudioOut?, network: NetworkWatch) =
        SubsonicPlayback.backend(::server, tracks, startIndex, scope, out, network)

    @Composable
    fun Settings() = SubsonicSettings(actions)

    // Null until all three stored fields are non-empty; a new SubsonicServer is built from the
    // store on every call.
    private fun server(): SubsonicServer? =
        if (store.filledIn) SubsonicServer(store.address, store.user, store.password) else null
}
