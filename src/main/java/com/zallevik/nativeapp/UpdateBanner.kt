/*
 * A strip above the home shell and the setup screen that reports the self-updater: an available
 * release with its notes and Install / Dismiss buttons, a progress bar while it installs, and the
 * latest update status or error line. It draws nothing while there is nothing to report. Status
 * lines cannot be cleared in AppState, so a Hide button only hides the current status and error
 * locally, until either of them changes.
 */
package com.zallevik.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.ui.zalleVikAccent
import com.zallevik.nativeapp.ui.zalleVikText

private val bannerSurface = Color(0xFF2A2140)
private val bannerMuted = Color(0xFFBDB3D6)
private val bannerError = Color(0xFFFF8A80)
private val bannerLink = Color(0xFFC9B6FF)

@Composable
fun UpdateBanner(app: AppState) {
    val update = app.availableUpdate
    val status = app.updateStatus
    val error = app.updateError
    val installing = app.installingUpdate
    // The status and error pair the user hid last; a new pair shows the banner again.
    var hidden by remember { mutableStateOf<Pair<String?, String?>?>(null) }
    val linesHidden = hidden == (status to error)
    if (update == null && !installing && (linesHidden || (status == null && error == null))) return

    Surface(color = bannerSurface, contentColor = zalleVikText, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (update != null) {
                Text("Update ${update.version} is available", fontWeight = FontWeight.Bold)
                if (update.notes.isNotBlank()) {
                    Text(
                        update.notes,
                        color = bannerMuted,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { app.installAvailableUpdate() },
                        enabled = !installing && !app.checkingUpdate,
                        colors = ButtonDefaults.buttonColors(containerColor = zalleVikAccent, contentColor = Color.White),
                    ) { Text("Install") }
                    TextButton(
                        onClick = {
                            app.dismissUpdate()
                            hidden = status to error
                        },
                        enabled = !installing,
                        colors = ButtonDefaults.textButtonColors(contentColor = bannerLink),
                    ) { Text("Dismiss") }
                }
            }
            if (installing) {
                LinearProgressIndicator(
                    progress = { app.updateProgress },
                    modifier = Modifier.fillMaxWidth(),
                    color = zalleVikAccent,
                )
            }
            if (!linesHidden || update != null || installing) {
                // The check's own "Update … is available." line would repeat the title above.
                val repeatsTitle = update != null && status != null &&
                    status.contains(update.version) && status.endsWith("is available.")
                if (status != null && !repeatsTitle) Text(status, style = MaterialTheme.typography.bodySmall)
                error?.let { Text(it, color = bannerError, style = MaterialTheme.typography.bodySmall) }
            }
            if (update == null && !installing) {
                TextButton(
                    onClick = { hidden = status to error },
                    colors = ButtonDefaults.textButtonColors(contentColor = bannerLink),
                ) { Text("Hide") }
            }
        }
    }
}
