/*
 * Shows a full-width outlined card that, when tapped, asks the system to open the DONATE link with
 * whatever app handles a view intent. The title and a line of body text sit on the left and an
 * open-in-new icon on the right. The whole padded row is a single button target, tagged
 * "pack.donate" for tests. If starting the activity throws, for example because no app can open
 * the link, the error is dropped and the tap does nothing.
 */
package nl.brilara.andamp.pack.subsonic.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** The tip page, opened in the browser. */
const val DONATE = "https://tipjar.example/#donate"

/**
 * The optional-tip row: a card that opens [DONATE] when tapped.
 */
@Composable
fun DonateRow() {
    // The context is read during composition so that the click lambda can start an activity later.
    val context = LocalContext.current
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        // clickable is applied before padding, so the 20 dp inset is part of the tap area and not
        // just the content.
        Row(
            modifier =
                Modifier
                    .clickable(
                        role = Role.Button,
                        onClick = {
                            runCatching {
                                // runCatching catches anything startActivity throws and discards
                                // it, so no message is shown.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(DONATE)),
                                )
                            }
                        },
                    )
                    .padding(20.dp)
                    .testTag("pack.donate"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width left over after the spacer and icon,
            // so long text wraps instead of pushing the icon off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "Donate", style = MaterialTheme.typography.titleMedium)
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "This music source and Andamp are free. A tip helps keep them going.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(modifier = Modifier.width(16.dp))
            // The icon is decorative, with a null description; the row's button role and its text
            // carry the meaning.
            Icon(imageVector = Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null)
        }
    }
}
