/*
 * Creates a character or edits an existing one. Every card field has its own text field, tags are
 * typed as comma-separated text, and the avatar is a data:image URL or an image file path, with a
 * preview and an AWT file dialog that puts a picked file in as a data:image URL. Save writes
 * through the repository, refreshes the app lists and hands back the character's id; it stays
 * disabled while the name is blank.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.AppState
import com.zallevik.nativeapp.CharacterAvatar
import com.zallevik.nativeapp.guessImageMime
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.util.Base64

@Composable
fun CharacterEditorScreen(app: AppState, existingId: String?, onBack: () -> Unit, onSaved: (String) -> Unit) {
    val existing = remember(existingId) { existingId?.let { app.repository.getCharacter(it) } }
    if (existingId != null && existing == null) {
        Column(Modifier.fillMaxSize().background(appBackground).padding(24.dp)) {
            Text("Character not found", color = zalleVikText, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            Button(onClick = onBack) { Text("Back") }
        }
        return
    }
    val name = remember(existingId) { mutableStateOf(existing?.name.orEmpty()) }
    val tagline = remember(existingId) { mutableStateOf(existing?.tagline.orEmpty()) }
    val description = remember(existingId) { mutableStateOf(existing?.description.orEmpty()) }
    val personality = remember(existingId) { mutableStateOf(existing?.personality.orEmpty()) }
    val scenario = remember(existingId) { mutableStateOf(existing?.scenario.orEmpty()) }
    val firstMessage = remember(existingId) { mutableStateOf(existing?.firstMessage.orEmpty()) }
    val exampleDialogue = remember(existingId) { mutableStateOf(existing?.exampleDialogue.orEmpty()) }
    val tags = remember(existingId) { mutableStateOf(existing?.tags.orEmpty().joinToString(", ")) }
    val avatar = remember(existingId) { mutableStateOf(existing?.avatar.orEmpty()) }

    fun save() {
        val tagList = tags.value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val id = if (existing == null) {
            app.repository.createCharacter(
                name.value, tagline.value, description.value, personality.value, scenario.value,
                firstMessage.value, exampleDialogue.value, tagList, avatar.value,
            ).id
        } else {
            // updateCharacter stores fields as given, so they are trimmed here as createCharacter does.
            app.repository.updateCharacter(
                existing,
                existing.copy(
                    name = name.value.trim(),
                    tagline = tagline.value.trim(),
                    description = description.value.trim(),
                    personality = personality.value.trim(),
                    scenario = scenario.value.trim(),
                    firstMessage = firstMessage.value.trim(),
                    exampleDialogue = exampleDialogue.value.trim(),
                    tags = tagList,
                    avatar = avatar.value.trim(),
                ),
            ).id
        }
        app.refresh()
        onSaved(id)
    }

    Column(
        Modifier.fillMaxSize().background(appBackground).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("Cancel") }
            Text(
                if (existing == null) "New character" else "Edit character",
                color = zalleVikText,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            )
            Button(onClick = ::save, enabled = name.value.isNotBlank()) { Text("Save") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            CharacterAvatar(name.value.ifBlank { "?" }, avatar.value.trim(), 72.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                EditorField("Avatar (data:image URL or image file path)", avatar, singleLine = true)
                TextButton(onClick = { chooseImageFile()?.let { avatar.value = it } }) { Text("Choose image…") }
            }
        }
        EditorField("Name", name, singleLine = true)
        EditorField("Tagline", tagline, singleLine = true)
        EditorField("Tags (comma-separated)", tags, singleLine = true)
        EditorField("Description", description)
        EditorField("Personality", personality)
        EditorField("Scenario", scenario)
        EditorField("First message", firstMessage)
        EditorField("Example dialogue", exampleDialogue)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onBack) { Text("Cancel") }
            Button(onClick = ::save, enabled = name.value.isNotBlank()) { Text("Save") }
        }
    }
}

@Composable
private fun EditorField(label: String, state: MutableState<String>, singleLine: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = zalleVikText,
            unfocusedTextColor = zalleVikText,
            cursorColor = zalleVikText,
        ),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Opens a modal AWT file dialog and returns the chosen file as a data:image URL, or null. */
private fun chooseImageFile(): String? {
    val dialog = FileDialog(null as Frame?, "Choose image", FileDialog.LOAD)
    val extensions = listOf("png", "jpg", "jpeg", "gif", "webp", "bmp")
    dialog.setFilenameFilter { _, fileName -> fileName.substringAfterLast('.', "").lowercase() in extensions }
    dialog.isVisible = true
    val file = dialog.file ?: return null
    val chosen = File(dialog.directory, file)
    return "data:${guessImageMime(chosen.name)};base64,${Base64.getEncoder().encodeToString(chosen.readBytes())}"
}
