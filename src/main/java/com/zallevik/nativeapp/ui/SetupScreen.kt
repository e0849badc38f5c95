/*
 * The first-run setup: the Ollama address, the chat model (typed, or picked from the names the
 * server lists when "Find models" is pressed) and this device's name. Continue saves them into
 * the settings with setupComplete set, which makes the app content move on to the home screen.
 * Nothing is drawn until the settings have loaded.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.AppState
import kotlinx.coroutines.launch

/**
 * SetupScreen returns early until app.settings is non-null, then seeds three text fields from it
 * once through remember, so later changes to the settings never overwrite what is being typed.
 * "Find models" launches app.fetchModels on the composition scope and folds its Result into the
 * found list and findError, while finding disables the button. Picking a found name only sets the
 * model field. Continue trims all three fields and passes a copy of the loaded settings with
 * setupComplete true to saveSettings, so settings this screen does not show keep their loaded
 * values.
 */
private val setupMuted = Color(0xFFA99FBF)

@Composable
fun SetupScreen(app: AppState) {
    // Until settings load, the composable draws nothing and the remember calls below are not
    // reached.
    val settings = app.settings ?: return
    val scope = rememberCoroutineScope()
    // remember has no key, so these start from the settings seen on the first composition after
    // they load.
    var url by remember { mutableStateOf(settings.ollamaUrl) }
    var model by remember { mutableStateOf(settings.chatModel) }
    var name by remember { mutableStateOf(settings.deviceName) }
    var found by remember { mutableStateOf<List<String>>(emptyList()) }
    var findError by remember { mutableStateOf<String?>(null) }
    // True while a lookup runs; it disables the button and changes its label.
    var finding by remember { mutableStateOf(false) }
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = zalleVikText,
        unfocusedTextColor = zalleVikText,
        cursorColor = zalleVikText,
    )

    // The column is centred at the top and capped at 560 dp wide, and it scrolls when the fields
    // do not fit.
    Box(Modifier.fillMaxSize().background(appBackground), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = 560.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Welcome to ZalleVik", color = zalleVikText, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text(
                "Connect to your Ollama server and choose a model to chat with.",
                color = setupMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(4.dp))
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                label = { Text("Ollama URL") },
                singleLine = true,
                colors = fieldColors,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = model,
                    onValueChange = { model = it },
                    label = { Text("Model") },
                    singleLine = true,
                    colors = fieldColors,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // Requires an address and no lookup in progress, so the button starts only one
                // fetch at a time.
                TextButton(
                    enabled = !finding && url.isNotBlank(),
                    onClick = {
                        finding = true
                        findError = null
                        scope.launch {
                            // fetchModels receives the address as typed; only Continue trims it.
                            app.fetchModels(url).fold(
                                onSuccess = { names ->
                                    found = names
                                    if (names.isEmpty()) findError = "No models are installed on this server."
                                },
                                onFailure = { failure ->
                                    found = emptyList()
                                    findError = failure.message ?: "Could not list models."
                                },
                            )
                            // Reset after either branch, so the button becomes usable again after
                            // success and failure alike.
                            finding = false
                        }
                    },
                ) { Text(if (finding) "Finding…" else "Find models") }
            }
            // An empty server is reported through the same error line as a failed lookup.
            findError?.let { Text(it, color = Color(0xFFFF6B6B), style = MaterialTheme.typography.bodySmall) }
            // A failed lookup empties found, so the list of choices disappears along with any
            // earlier results.
            if (found.isNotEmpty()) {
                Column {
                    found.forEach { candidate ->
                        TextButton(onClick = { model = candidate }) {
                            // The check mark compares against the model field, so typing a listed
                            // name exactly also marks it.
                            Text(
                                if (candidate == model) "✓ $candidate" else candidate,
                                color = if (candidate == model) zalleVikAccent else zalleVikText,
                            )
                        }
                    }
                }
            }
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Device name") },
                singleLine = true,
                colors = fieldColors,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            // Only the address is required; a blank model or device name is saved as an empty
            // string, and the chat screen then shows its "Pick a model" hint.
            Button(
                enabled = url.isNotBlank(),
                onClick = {
                    app.saveSettings(
                        settings.copy(
                            ollamaUrl = url.trim(),
                            chatModel = model.trim(),
                            deviceName = name.trim(),
                            setupComplete = true,
                        ),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Continue") }
        }
    }
}
