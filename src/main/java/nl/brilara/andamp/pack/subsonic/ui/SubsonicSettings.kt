/*
 * Shows the pack's settings form and hands its buttons to the given SubsonicActions. Test runs
 * actions.test in a coroutine and turns the Tried result into a sentence. Keep stores the typed
 * fields, and Forget clears both the store and the boxes. The boxes are local Compose state,
 * filled from actions.kept() only when the screen is first composed.
 */
package nl.brilara.andamp.pack.subsonic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** The pack's settings screen, with the [DonateRow] at its foot. */
@Composable
fun SubsonicSettings(actions: SubsonicActions) {
    // remember reads kept() once, so values kept later do not refill the boxes until the screen is
    // composed anew.
    var address by remember { mutableStateOf(actions.kept().address) }
    var user by remember { mutableStateOf(actions.kept().user) }
    // The kept password never comes back: the box stays empty and its label says that one is kept.
    var password by remember { mutableStateOf("") }
    var outcome by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(
            value = address,
            onValueChange = { address = it },
            label = { Text("Address") },
            modifier = Modifier.testTag("pack.address"),
        )
        OutlinedTextField(
            value = user,
            onValueChange = { user = it },
            label = { Text("User") },
            modifier = Modifier.testTag("pack.user"),
        )
        // The label asks kept() on each recomposition, so it can show that a password is kept
        // while the box stays empty.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(if (actions.kept().signedIn) "Password (one is kept)" else "Password") },
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.testTag("pack.password"),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // test suspends, so it runs in the screen's scope; the outcome appears when it
            // returns, and the job is cancelled if the screen leaves composition.
            Button(onClick = {
                scope.launch { outcome = said(actions.test(address, user, password)) }
            }, Modifier.testTag("pack.test")) { Text("Test") }
            // Clearing the box after Keep follows the rule above that a kept password is never
            // shown.
            Button(onClick = {
                actions.keep(address, user, password)
                password = ""
            }, Modifier.testTag("pack.keep")) { Text("Keep") }
            Button(onClick = {
                actions.forget()
                address = ""
                user = ""
                password = ""
            }) { Text("Forget") }
        }
        Text(outcome)
        DonateRow()
    }
}

/**
 * The when has no else, so a new Tried case fails to compile until it is given a sentence here.
 */
private fun said(tried: Tried): String = when (tried) {
    Tried.Reached -> "Reached the server"
    is Tried.Refused -> "The server refused: ${tried.why}"
    is Tried.NotSubsonic -> "Not a Subsonic server (HTTP ${tried.status})"
    is Tried.NoServer -> "No server there: ${tried.why}"
}
