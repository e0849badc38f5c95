/*
 * The home screen: the update banner, the last error with a dismiss button, a tab row, and the
 * content of the chosen tab. Chats lists the chats with pinned ones first, Characters lists the
 * character cards, Sync shows the sync server, the peers and the devices heard on the LAN, and
 * Settings edits a copy of AppSettings that is only stored when Save is pressed. Tab clicks are
 * reported through onTabChange, and opening chats, characters, the picker or the import dialog is
 * left to the caller's callbacks.
 */
package com.zallevik.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.ui.appBackground
import com.zallevik.nativeapp.ui.zalleVikAccent
import com.zallevik.nativeapp.ui.zalleVikText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * These colours are shared by every tab in this file. The error colour also marks invalid number
 * fields and the Delete and Remove buttons.
 */
private val rowSurface = Color(0xFF211A2E)
private val mutedText = Color(0xFFBDB3D6)
private val errorText = Color(0xFFFF8A80)
private val linkText = Color(0xFFC9B6FF)

/**
 * HomeShell keeps its own copy of the selected tab and reports each change upward through
 * onTabChange. Every other action goes either to AppState or to one of the caller's callbacks.
 */
@Composable
internal fun HomeShell(
    app: AppState,
    initialTab: HomeTab,
    onTabChange: (HomeTab) -> Unit,
    onOpenChat: (String) -> Unit,
    onOpenNewChat: () -> Unit,
    onOpenCharacter: (String) -> Unit,
    onOpenCharacterEditor: () -> Unit,
    onOpenImport: () -> Unit,
) {
    // remember is keyed on initialTab, so a caller that passes a different initialTab resets the
    // local tab to that value. While initialTab stays the same, clicks change only this local
    // state. For example, the caller passes Chats and the user clicks Sync: tab becomes Sync and
    // onTabChange(Sync) fires. If the caller then passes Sync, the state is rebuilt with the same
    // value.
    var tab by remember(initialTab) { mutableStateOf(initialTab) }
    // Peers merge rows in through the sync server, so the lists reload whenever the shell is shown
    // or its tab changes.
    LaunchedEffect(tab) { app.refresh() }
    // Providing LocalContentColor makes zalleVikText the default colour for every Text below that
    // sets no colour of its own.
    CompositionLocalProvider(LocalContentColor provides zalleVikText) {
        // The Column fills the window. The banner, the error row and the tab row keep their
        // natural heights, and the tab content below takes what is left.
        Column(Modifier.fillMaxSize().background(appBackground)) {
            // UpdateBanner is composed above everything else, and it receives the whole AppState.
            UpdateBanner(app)
            // The error row exists only while app.lastError is non-null. Dismiss sets it back to
            // null, which removes the row on the next recomposition.
            app.lastError?.let { message ->
                Row(
                    Modifier.fillMaxWidth().background(Color(0xFF3A1F26)).padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(message, color = errorText, modifier = Modifier.weight(1f))
                    TextButton(onClick = { app.lastError = null }, colors = linkButton()) { Text("Dismiss") }
                }
            }
            // selectedTabIndex uses tab.ordinal. The tabs are drawn from HomeTab.entries in
            // declaration order, so the index and the drawn position line up.
            PrimaryTabRow(selectedTabIndex = tab.ordinal, containerColor = appBackground, contentColor = zalleVikText) {
                HomeTab.entries.forEach { entry ->
                    Tab(
                        selected = entry == tab,
                        onClick = {
                            if (entry != tab) {
                                tab = entry
                                onTabChange(entry)
                            }
                        },
                        text = { Text(entry.label) },
                        selectedContentColor = zalleVikText,
                        unselectedContentColor = mutedText,
                    )
                }
            }
            // weight(1f) gives the tab content all the height left over, so each tab's own
            // scrolling column or lazy list has a bounded area to scroll in.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Each HomeTab entry maps to exactly one tab composable, and every other tab
                // leaves the composition. Local state such as the Settings edits or the typed peer
                // URL is therefore lost when the user switches away.
                when (tab) {
                    HomeTab.Chats -> ChatsTab(app, onOpenChat, onOpenNewChat, onOpenImport)
                    HomeTab.Characters -> CharactersTab(app, onOpenCharacter, onOpenCharacterEditor, onOpenImport)
                    HomeTab.Sync -> SyncTab(app)
                    HomeTab.Settings -> SettingsTab(app)
                }
            }
        }
    }
}

// ===== Chats =====

@Composable
private fun ChatsTab(
    app: AppState,
    onOpenChat: (String) -> Unit,
    onOpenNewChat: () -> Unit,
    onOpenImport: () -> Unit,
) {
    // sortedBy is stable, so pinned and unpinned chats each keep the repository's order.
    val chats = app.chats.sortedBy { !app.isPinned(it.chat.id) }
    // The action buttons stay above the list, so New chat and Import remain visible however long
    // the chat list grows.
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onOpenNewChat, colors = primaryButton()) { Text("New chat") }
            OutlinedButton(onClick = onOpenImport, colors = outlinedButton()) { Text("Import") }
        }
        // The emptiness test uses the sorted list, which holds the same entries as app.chats, only
        // reordered.
        if (chats.isEmpty()) {
            Text("No chats yet. Start a new chat with a character, or import a backup.", color = mutedText)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying items by chat id lets the LazyColumn keep each row's identity when
                // pinning moves it to the top. The ids must be unique, because LazyColumn rejects
                // duplicate keys.
                items(chats, key = { it.chat.id }) { summary ->
                    val pinned = app.isPinned(summary.chat.id)
                    // Tapping anywhere on the row outside the two buttons opens the chat. Pin and
                    // Delete take their own clicks.
                    ListRow(onClick = { onOpenChat(summary.chat.id) }) {
                        CharacterAvatar(summary.characterName, summary.characterAvatar)
                        Column(Modifier.weight(1f)) {
                            // A pinned chat titled, say, "Trip" shows "Trip · pinned". The suffix
                            // is part of the one-line title, so the ellipsis can cut it off when
                            // the title is long.
                            Text(
                                if (pinned) "${summary.chat.title} · pinned" else summary.chat.title,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(summary.characterName, color = mutedText, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                            // A blank preview shows the placeholder, so each row always has three
                            // text lines.
                            Text(
                                summary.preview.ifBlank { "No messages yet" },
                                color = mutedText,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // pinned is read per row through app.isPinned, the same test the sort
                        // uses, so the button label and the row's position agree. After a toggle
                        // the list is sorted again on the next composition.
                        TextButton(onClick = { app.togglePinned(summary.chat.id) }, colors = linkButton()) {
                            Text(if (pinned) "Unpin" else "Pin")
                        }
                        // The delete runs synchronously in the click handler. Any exception from
                        // deleteChat or refresh ends up in lastError, which the error row at the
                        // top then shows.
                        TextButton(
                            onClick = {
                                try {
                                    app.repository.deleteChat(summary.chat.id)
                                    // refresh only runs when deleteChat returned without throwing.
                                    // After a failed delete the list stays as it was.
                                    app.refresh()
                                } catch (error: Exception) {
                                    app.lastError = error.message ?: "Could not delete the chat."
                                }
                            },
                            colors = ButtonDefaults.textButtonColors(contentColor = errorText),
                        ) { Text("Delete") }
                    }
                }
            }
        }
    }
}

// ===== Characters =====

@Composable
private fun CharactersTab(
    app: AppState,
    onOpenCharacter: (String) -> Unit,
    onOpenCharacterEditor: () -> Unit,
    onOpenImport: () -> Unit,
) {
    // Characters are shown in the order app.characters gives them. There is no pinning or sorting
    // here.
    val characters = app.characters
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onOpenCharacterEditor, colors = primaryButton()) { Text("New character") }
            OutlinedButton(onClick = onOpenImport, colors = outlinedButton()) { Text("Import") }
        }
        if (characters.isEmpty()) {
            Text("No characters yet. Create one, or import a backup.", color = mutedText)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by character id, which must be unique for the same LazyColumn
                // reason as the chat list.
                items(characters, key = { it.id }) { character ->
                    ListRow(onClick = { onOpenCharacter(character.id) }) {
                        CharacterAvatar(character.name, character.avatar)
                        Column(Modifier.weight(1f)) {
                            Text(character.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // A blank tagline is skipped, as in the picker dialog.
                            if (character.tagline.isNotBlank()) {
                                Text(
                                    character.tagline,
                                    color = mutedText,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// ===== Sync =====

@Composable
private fun SyncTab(app: AppState) {
    // settings can be null here; in that case the sync key shows as empty text.
    val settings = app.settings
    val status = app.syncStatus
    // Looking up the LAN address walks the network interfaces, so it is not redone on every recomposition.
    val localUrl = remember(settings?.syncPort) { app.localSyncUrl() }
    // The peer fields are remembered without keys. Typed text survives recomposition but is
    // cleared when the Sync tab leaves the composition.
    var peerUrl by remember { mutableStateOf("") }
    var peerName by remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SectionTitle("Sync")
        // The status line is hidden when blank. It is drawn in the error colour when status.error
        // is set.
        if (status.status.isNotBlank()) Text(status.status, color = if (status.error) errorText else zalleVikText)
        // A lastSyncAt of 0 or less hides the line, so a device that has never synced shows no
        // time.
        if (status.lastSyncAt > 0) Text("Last sync: ${formatTime(status.lastSyncAt)}", color = mutedText)
        Text("Local sync URL: $localUrl")
        Text("Sync key", color = mutedText, style = MaterialTheme.typography.bodySmall)
        // SelectionContainer makes the key selectable, so it can be copied out of the app.
        SelectionContainer { Text(settings?.syncKey.orEmpty()) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button is disabled while app.syncing is true, so no second run can start from
            // here. The spinner next to it shows that a run is in progress.
            Button(onClick = { app.syncNow() }, enabled = !app.syncing, colors = primaryButton()) { Text("Sync now") }
            if (app.syncing) SmallSpinner()
        }

        SectionTitle("Peers")
        if (app.peers.isEmpty()) Text("No peers yet.", color = mutedText)
        // Peers are laid out with forEach inside the scrolling Column rather than in a lazy list,
        // so the whole tab scrolls as one.
        app.peers.forEach { peer ->
            ListRow {
                Column(Modifier.weight(1f)) {
                    // A peer with a blank name is titled by its URL.
                    Text(peer.name.ifBlank { peer.url }, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(peer.url, color = mutedText, style = MaterialTheme.typography.bodySmall)
                    if (peer.lastSync > 0) {
                        Text("Last sync: ${formatTime(peer.lastSync)}", color = mutedText, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // removePeer receives the whole peer object, not just its URL.
                TextButton(onClick = { app.removePeer(peer) }, colors = ButtonDefaults.textButtonColors(contentColor = errorText)) {
                    Text("Remove")
                }
            }
        }
        AppTextField(peerUrl, { peerUrl = it }, "Peer URL (e.g. http://192.168.1.20:8099)")
        AppTextField(peerName, { peerName = it }, "Name (optional)")
        // Add is enabled only for a non-blank URL. The name may stay empty.
        Button(
            onClick = {
                app.addPeer(peerUrl, peerName)
                // addPeer clears lastError on success and sets it when the URL is rejected.
                if (app.lastError == null) {
                    peerUrl = ""
                    peerName = ""
                }
            },
            enabled = peerUrl.isNotBlank(),
            colors = primaryButton(),
        ) { Text("Add") }

        SectionTitle("Local network")
        // The discovery status line is hidden while it is blank.
        if (app.discoveryStatus.isNotBlank()) Text(app.discoveryStatus, color = mutedText)
        OutlinedButton(onClick = { app.probeDiscovery() }, colors = outlinedButton()) { Text("Scan") }
        app.discoveredDevices.forEach { device ->
            val url = "http://${device.host}:${device.syncPort}"
            // Both sides go through normalizePeerUrl, so a device is shown as Added whenever its
            // built URL and a stored peer URL normalise to the same string.
            val known = app.peers.any { normalizePeerUrl(it.url) == normalizePeerUrl(url) }
            ListRow {
                Column(Modifier.weight(1f)) {
                    // A device with a blank name is titled by its host.
                    Text(device.deviceName.ifBlank { device.host }, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    Text("${device.host}:${device.syncPort}", color = mutedText, style = MaterialTheme.typography.bodySmall)
                }
                if (known) {
                    Text("Added", color = mutedText)
                } else {
                    // This Add passes the heard device name as the peer name. Any rejection
                    // reaches lastError, as with the manual Add, and the typed fields are left
                    // alone.
                    TextButton(onClick = { app.addPeer(url, device.deviceName) }, colors = linkButton()) { Text("Add") }
                }
            }
        }
    }
}

// ===== Settings =====

@Composable
private fun SettingsTab(app: AppState) {
    // saved is null until settings exist. The edited copy then starts from the AppSettings()
    // defaults, and the pinned count shows 0.
    val saved = app.settings
    // The edited copy starts over whenever the stored settings change, e.g. after Save.
    var edited by remember(saved) { mutableStateOf(saved ?: AppSettings()) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SectionTitle("Ollama")
        // Every field writes through copy into edited. Nothing is stored until Save, and unsaved
        // edits are lost when the tab is left.
        AppTextField(edited.ollamaUrl, { edited = edited.copy(ollamaUrl = it) }, "Ollama URL")
        AppTextField(edited.chatModel, { edited = edited.copy(chatModel = it) }, "Chat model")
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Refresh models is disabled while app.modelsLoading is true, so only one load runs at
            // a time from here.
            OutlinedButton(onClick = { app.refreshModels() }, enabled = !app.modelsLoading, colors = outlinedButton()) {
                Text("Refresh models")
            }
            if (app.modelsLoading) {
                SmallSpinner()
                Text("Loading models…", color = mutedText)
            }
        }
        if (app.models.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                app.models.forEach { model ->
                    FilterChip(
                        selected = model == edited.chatModel,
                        onClick = { edited = edited.copy(chatModel = model) },
                        label = { Text(model) },
                        colors = FilterChipDefaults.filterChipColors(
                            labelColor = zalleVikText,
                            selectedContainerColor = zalleVikAccent,
                            selectedLabelColor = Color.White,
                        ),
                    )
                }
            }
        }

        SectionTitle("Generation")
        // The parse lambdas set the accepted ranges: temperature at least 0, Top P within 0..1,
        // repeat penalty and both token counts above 0. For example, typing 1.5 for Top P marks
        // the field red and edited.topP keeps its last valid value. saved is the reset key, so
        // each field's text reloads after a save.
        NumberField("Temperature", edited.temperature, saved, { it.toFloatOrNull()?.takeIf { v -> v >= 0f } }) {
            edited = edited.copy(temperature = it)
        }
        NumberField("Top P", edited.topP, saved, { it.toFloatOrNull()?.takeIf { v -> v in 0f..1f } }) {
            edited = edited.copy(topP = it)
        }
        NumberField("Repeat penalty", edited.repeatPenalty, saved, { it.toFloatOrNull()?.takeIf { v -> v > 0f } }) {
            edited = edited.copy(repeatPenalty = it)
        }
        NumberField("Context length", edited.contextLength, saved, { it.toIntOrNull()?.takeIf { v -> v > 0 } }) {
            edited = edited.copy(contextLength = it)
        }
        NumberField("Max tokens", edited.maxTokens, saved, { it.toIntOrNull()?.takeIf { v -> v > 0 } }) {
            edited = edited.copy(maxTokens = it)
        }

        SectionTitle("Display")
        // Locale.ROOT keeps the decimal point, so 1.25 never shows as "1,25" in locales that use a
        // decimal comma.
        Text("Font scale: ${"%.2f".format(Locale.ROOT, edited.fontScale)}")
        // The slider only moves within 0.8 to 1.5, and each drag step writes a new copy of edited.
        Slider(
            value = edited.fontScale,
            onValueChange = { edited = edited.copy(fontScale = it) },
            valueRange = 0.8f..1.5f,
            colors = SliderDefaults.colors(thumbColor = zalleVikAccent, activeTrackColor = zalleVikAccent),
        )
        SwitchRow("High contrast", edited.highContrast) { edited = edited.copy(highContrast = it) }

        SectionTitle("Sync")
        AppTextField(edited.deviceName, { edited = edited.copy(deviceName = it) }, "Device name")
        // The sync port accepts 1..65535, the valid TCP/UDP port range. For example, 0 or 70000
        // leaves the stored port unchanged in the copy.
        NumberField("Sync port", edited.syncPort, saved, { it.toIntOrNull()?.takeIf { v -> v in 1..65535 } }) {
            edited = edited.copy(syncPort = it)
        }
        SwitchRow("Peer sync enabled", edited.syncEnabled) { edited = edited.copy(syncEnabled = it) }
        SwitchRow("Local network discovery", edited.lanDiscoveryEnabled) { edited = edited.copy(lanDiscoveryEnabled = it) }
        AppTextField(edited.syncKey, { edited = edited.copy(syncKey = it) }, "Sync key")

        SectionTitle("Updates")
        AppTextField(edited.updateUrl, { edited = edited.copy(updateUrl = it) }, "Update URL")
        SwitchRow("Check for updates automatically", edited.autoCheckUpdates) { edited = edited.copy(autoCheckUpdates = it) }

        // The count comes from saved rather than edited, matching the pin list that Save actually
        // writes.
        Text("Pinned chats: ${saved?.pinnedChats?.size ?: 0}", color = mutedText)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Exceptions from saveSettings go to lastError, and edited is kept so nothing typed is
            // lost. On success the stored settings change, and edited and the number fields start
            // over from them.
            Button(
                onClick = {
                    try {
                        // Pins are toggled elsewhere and saved at once, so the stored list wins over the copy.
                        app.saveSettings(edited.copy(pinnedChats = app.settings?.pinnedChats ?: edited.pinnedChats))
                    } catch (error: Exception) {
                        app.lastError = error.message ?: "Could not save the settings."
                    }
                },
                colors = primaryButton(),
            ) { Text("Save") }
            // The check is disabled while a check or an install is running.
            OutlinedButton(
                onClick = { app.checkForUpdates() },
                enabled = !app.checkingUpdate && !app.installingUpdate,
                colors = outlinedButton(),
            ) { Text("Check for updates") }
        }
        // The spacer keeps the last buttons from sitting flush against the bottom edge when
        // scrolled to the end.
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * A text field for a number. Every edit is kept as typed, but only text that [parse] accepts
 * reaches [onValue], so invalid input leaves the edited value as it was. The text is reset from
 * [value] when [resetKey] changes.
 */
@Composable
private fun <T : Number> NumberField(
    label: String,
    value: T,
    resetKey: Any?,
    parse: (String) -> T?,
    onValue: (T) -> Unit,
) {
    // The text is keyed on resetKey, not on value. value changes on every valid keystroke, and
    // keying on it would reformat the text while typing; for example, "0." would jump to "0.0".
    var text by remember(resetKey) { mutableStateOf(value.toString()) }
    // isError parses the current text on every recomposition. trim lets surrounding spaces
    // through, so " 512 " is accepted as 512 both here and in onValueChange.
    AppTextField(
        value = text,
        onValueChange = { typed ->
            text = typed
            parse(typed.trim())?.let(onValue)
        },
        label = label,
        isError = parse(text.trim()) == null,
    )
}

// ===== Shared pieces =====

@Composable
private fun ListRow(onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    // clip comes before background, so the row surface gets the rounded corners.
    val base = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(rowSurface)
    // clickable is added only when onClick is given, so Sync tab rows show no ripple. padding
    // comes after it, so the padding is part of the touch area.
    Row(
        (if (onClick != null) base.clickable(onClick = onClick) else base).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) { content() }
}

@Composable
private fun SectionTitle(text: String) {
    // The top padding adds space above each section on top of the column's own spacing.
    Text(text, style = MaterialTheme.typography.titleMedium, color = zalleVikText, modifier = Modifier.padding(top = 6.dp))
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weighted label takes the spare width, which pushes the switch to the end of the row.
        Text(label, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedTrackColor = zalleVikAccent, checkedThumbColor = Color.White),
        )
    }
}

@Composable
private fun AppTextField(value: String, onValueChange: (String) -> Unit, label: String, isError: Boolean = false) {
    // Every field built here is single-line. The error colours take over only while isError is
    // true.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        isError = isError,
        modifier = Modifier.fillMaxWidth(),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = zalleVikText,
            unfocusedTextColor = zalleVikText,
            focusedBorderColor = zalleVikAccent,
            unfocusedBorderColor = mutedText,
            focusedLabelColor = linkText,
            unfocusedLabelColor = mutedText,
            cursorColor = zalleVikText,
            errorTextColor = zalleVikText,
            errorBorderColor = errorText,
            errorLabelColor = errorText,
        ),
    )
}

@Composable
private fun SmallSpinner() {
    // The small size and thin stroke keep the spinner within the height of the button or text
    // beside it.
    CircularProgressIndicator(Modifier.size(18.dp), color = zalleVikAccent, strokeWidth = 2.dp)
}

/**
 * The disabled colours apply when Sync now is turned off during a running sync.
 */
@Composable
private fun primaryButton() = ButtonDefaults.buttonColors(
    containerColor = zalleVikAccent,
    contentColor = Color.White,
    disabledContainerColor = Color(0xFF3A3150),
    disabledContentColor = mutedText,
)

@Composable
private fun outlinedButton() = ButtonDefaults.outlinedButtonColors(contentColor = linkText, disabledContentColor = mutedText)

@Composable
private fun linkButton() = ButtonDefaults.textButtonColors(contentColor = linkText)

/**
 * A new SimpleDateFormat is built on each call, using the default locale and time zone. ms is
 * taken as epoch milliseconds.
 */
private fun formatTime(ms: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(ms))
