/*
 * Shows one chat: a top bar with the character and an editor for the chat's title and memory, the
 * messages as bubbles with variant switching, inline edit, delete and regenerate, and an input
 * row. Replies stream from Ollama into a MutableState that a temporary bubble (or the regenerated
 * message) draws, and are saved through the repository once the stream ends, fails or is
 * stopped, so partial text is kept. The bundle is read again from the repository after every
 * change.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.AppState
import com.zallevik.nativeapp.CharacterAvatar
import com.zallevik.nativeapp.ChatBundle
import com.zallevik.nativeapp.ChatMessage
import com.zallevik.nativeapp.buildPrompt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Every piece of per-chat state sits in a remember(chatId) slot, so opening another chat resets
 * drafts, errors and any stream in progress. send and regenerate both lead into stream, which
 * launches one coroutine on the composition scope and passes its buffer and streamingText to
 * StreamingTokenCollector. The coroutine's finally block saves the buffer, clears the streaming
 * state and reloads. Every repository write here is followed by reload and app.refresh, so the
 * local bundle and the app-wide lists stay current. MessageItem, Bubble and SmallButton draw the
 * rows, and a row draws streamed text only when regeneratingId matches its id.
 */
private val assistantBubble = Color(0xFF241E30)
private val errorRed = Color(0xFFFF6B6B)
private val mutedText = Color(0xFFA99FBF)

@Composable
fun ChatScreen(app: AppState, chatId: String, onBack: () -> Unit) {
    // Null when the repository has no chat with this id, which makes the screen show "Chat not
    // found" instead of the conversation.
    var bundle by remember(chatId) { mutableStateOf(app.repository.getBundle(chatId)) }
    val scope = rememberCoroutineScope()
    // Null while idle; "" once a stream opens, so the bubble shows "…" until tokens arrive.
    val streamingText = remember(chatId) { mutableStateOf<String?>(null) }
    // The message being regenerated, or null when the stream is a new reply.
    var regeneratingId by remember(chatId) { mutableStateOf<String?>(null) }
    // Held so the Stop button can cancel the running reply, and cleared in the stream's finally
    // block.
    var job by remember(chatId) { mutableStateOf<Job?>(null) }
    var error by remember(chatId) { mutableStateOf<String?>(null) }
    var input by remember(chatId) { mutableStateOf("") }
    var editingChat by remember(chatId) { mutableStateOf(false) }
    var titleDraft by remember(chatId) { mutableStateOf("") }
    var memoryDraft by remember(chatId) { mutableStateOf("") }
    var editingMessageId by remember(chatId) { mutableStateOf<String?>(null) }
    var messageDraft by remember(chatId) { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Recomputed on each composition from streamingText, so every streaming check below follows
    // the same single source.
    val streaming = streamingText.value != null

    // Assigning the state variable recomposes the screen with whatever the repository now holds
    // for this chat.
    fun reload() {
        bundle = app.repository.getBundle(chatId)
    }

    // Picks up changes made elsewhere (sync, other screens) whenever the app lists refresh.
    LaunchedEffect(app.chats) { if (streamingText.value == null) reload() }

    // Streams a reply for history; target null appends a new assistant message, otherwise the
    // text becomes a new active variant of target.
    fun stream(current: ChatBundle, history: List<ChatMessage>, target: ChatMessage?) {
        // Without loaded settings no stream starts and streamingText stays null, so the screen
        // stays idle; a user message that send has already added stays saved without a reply.
        val settings = app.settings ?: run { error = "Settings are not loaded yet."; return }
        error = null
        // Set together with streamingText so the next composition knows where to draw the stream:
        // in the matching row, or in the temporary "streaming" item when this is null.
        regeneratingId = target?.id
        streamingText.value = ""
        // Local to this call, so the finally block saves exactly the text of this stream even
        // after Stop.
        val buffer = StringBuilder()
        job = scope.launch {
            try {
                // excludeLastAssistant is true only when regenerating, so a new reply and a
                // regeneration build the prompt differently from the same kind of history.
                val prompt = buildPrompt(current.character, current.chat, history, settings, excludeLastAssistant = target != null)
                app.ollama.streamChat(settings.ollamaUrl, settings.chatModel, prompt.messages, settings)
                    .collect(StreamingTokenCollector(buffer, streamingText))
            } catch (stopped: CancellationException) {
                // Rethrown so that Stop ends the coroutine as a cancellation and never shows up as
                // an error message; the finally block still runs.
                throw stopped
            } catch (failure: Exception) {
                // Any other failure becomes the text shown above the input row, with a fixed
                // fallback when the exception has no message.
                error = failure.message ?: "The reply failed."
            } finally {
                // Runs on success, failure and Stop alike, so whatever arrived is saved.
                val text = buffer.toString()
                // Nothing is saved when no text, or only whitespace, arrived, so a stream that
                // fails or is stopped at once leaves no empty message or variant behind.
                if (text.isNotBlank()) {
                    if (target == null) {
                        app.repository.addMessage(chatId, "assistant", text)
                    } else {
                        // The new text is appended as a variant and made active by passing the old
                        // size as its index; with two variants the list grows to three, active
                        // becomes 2 and the counter reads 3/3.
                        app.repository.updateMessageVariants(target.id, target.variants + text, target.variants.size)
                    }
                }
                // Clearing streamingText ends the streaming state; since the LaunchedEffect on
                // app.chats skips reloading during a stream, the reload here is what brings the
                // saved reply onto the screen.
                streamingText.value = null
                regeneratingId = null
                job = null
                reload()
                app.refresh()
            }
        }
    }

    fun send() {
        val text = input.trim()
        // Blank or whitespace-only input is ignored, and so is any send while a reply is
        // streaming, whatever the button's state.
        if (text.isBlank() || streamingText.value != null) return
        app.repository.addMessage(chatId, "user", text)
        input = ""
        // Reloading before reading bundle makes the history given to stream include the user
        // message just added.
        reload()
        app.refresh()
        // If the chat can no longer be read, the user message stays saved and no reply is
        // requested.
        val fresh = bundle ?: return
        stream(fresh, fresh.messages, null)
    }

    fun regenerate(message: ChatMessage) {
        val current = bundle ?: return
        if (streamingText.value != null) return
        // History runs up to and including the message, which excludeLastAssistant then drops.
        val index = current.messages.indexOfFirst { it.id == message.id }
        // A message missing from the current bundle, for example one deleted meanwhile, starts no
        // stream.
        if (index < 0) return
        // With messages [user, assistant, user, assistant] and the last one regenerated, index is
        // 3 and subList(0, 4) passes the whole list.
        stream(current, current.messages.subList(0, index + 1), message)
    }

    // Copied into a local val so the null check below smart-casts for the rest of the composition.
    val current = bundle
    if (current == null) {
        Column(Modifier.fillMaxSize().background(appBackground).padding(24.dp)) {
            Text("Chat not found", color = zalleVikText, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            Button(onClick = onBack) { Text("Back") }
        }
        return
    }
    val messages = current.messages
    // Only this message gets a Regenerate button; a chat with no assistant messages shows none.
    val lastAssistantId = messages.lastOrNull { it.role == "assistant" }?.id
    // A regeneration draws inside its existing row, so the extra bubble appears only for a new
    // reply.
    val showNewBubble = streaming && regeneratingId == null
    // The footer is always the last item; scrolling to it brings the end of the list into view.
    val footerIndex = messages.size + if (showNewBubble) 1 else 0

    // Keyed on the message count and the streamed text, so each arriving token jumps the list to
    // the footer again without animation.
    LaunchedEffect(messages.size, streamingText.value) {
        listState.scrollToItem(footerIndex)
    }

    Column(Modifier.fillMaxSize().background(appBackground)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text("Back") }
            CharacterAvatar(current.character.name, current.character.avatar, 36.dp)
            Spacer(Modifier.width(10.dp))
            Text(
                current.chat.title,
                color = zalleVikText,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The drafts are filled from the chat only when the editor opens, so closing it
            // without saving throws the typed changes away.
            TextButton(onClick = {
                if (!editingChat) {
                    titleDraft = current.chat.title
                    memoryDraft = current.chat.memory
                }
                editingChat = !editingChat
            }) { Text(if (editingChat) "Close" else "Edit") }
        }
        if (editingChat) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                OutlinedTextField(
                    value = titleDraft,
                    onValueChange = { titleDraft = it },
                    label = { Text("Title") },
                    singleLine = true,
                    colors = chatFieldColors(),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = memoryDraft,
                    onValueChange = { memoryDraft = it },
                    label = { Text("Memory") },
                    minLines = 2,
                    maxLines = 6,
                    colors = chatFieldColors(),
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = { editingChat = false }) { Text("Cancel") }
                    // Saves title and memory together, then closes the editor; Cancel closes it
                    // without writing anything.
                    TextButton(onClick = {
                        app.repository.updateChatTitleAndMemory(current.chat, titleDraft, memoryDraft)
                        app.refresh()
                        reload()
                        editingChat = false
                    }) { Text("Save") }
                }
            }
        }

        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying rows by message id lets Compose keep each row's identity when a reload
            // replaces the list.
            items(messages, key = { it.id }) { message ->
                val isStreamingHere = message.id == regeneratingId && streaming
                MessageItem(
                    message = message,
                    streamingText = if (isStreamingHere) streamingText.value else null,
                    streaming = streaming,
                    editing = editingMessageId == message.id,
                    draft = messageDraft,
                    onDraftChange = { messageDraft = it },
                    canRegenerate = message.id == lastAssistantId,
                    onSwitch = { active ->
                        app.repository.updateMessageVariants(message.id, message.variants, active)
                        reload()
                        app.refresh()
                    },
                    onEdit = {
                        editingMessageId = message.id
                        messageDraft = message.content
                    },
                    onCancelEdit = { editingMessageId = null },
                    onSaveEdit = {
                        app.repository.editActiveVariant(message.id, messageDraft)
                        editingMessageId = null
                        reload()
                        app.refresh()
                    },
                    onDelete = {
                        app.repository.deleteMessage(message.id)
                        if (editingMessageId == message.id) editingMessageId = null
                        reload()
                        app.refresh()
                    },
                    onRegenerate = { regenerate(message) },
                )
            }
            if (showNewBubble) {
                item(key = "streaming") {
                    Bubble(isUser = false) {
                        // The bubble draws "" as soon as the stream opens, and the streamed value
                        // itself is passed as the third argument.
                        MessageBubbleContent(streamingText.value.orEmpty(), false, streamingText.value)
                    }
                }
            }
            // The tiny footer is the fixed scroll target that keeps the newest content in view.
            item(key = "footer") { Spacer(Modifier.height(1.dp)) }
        }

        error?.let {
            Text(it, color = errorRed, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }
        // Also shown when settings have not loaded, because the null-safe call makes isNullOrBlank
        // true.
        if (app.settings?.chatModel.isNullOrBlank()) {
            Text(
                "Pick a model in Settings",
                color = mutedText,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
            )
        }
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                placeholder = { Text("Message") },
                maxLines = 6,
                colors = chatFieldColors(),
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            if (streaming) {
                // Cancelling the job sends the coroutine through its finally block, which saves
                // whatever text has arrived so far.
                TextButton(onClick = { job?.cancel() }) { Text("Stop") }
            }
            // Enabled only while idle with non-blank input; send trims the text before saving it.
            Button(onClick = ::send, enabled = !streaming && input.isNotBlank()) { Text("Send") }
        }
    }
}

/** One message: its bubble (or inline editor), variant switcher and small action buttons. */
@Composable
private fun MessageItem(
    message: ChatMessage,
    streamingText: String?,
    streaming: Boolean,
    editing: Boolean,
    draft: String,
    onDraftChange: (String) -> Unit,
    canRegenerate: Boolean,
    onSwitch: (Int) -> Unit,
    onEdit: () -> Unit,
    onCancelEdit: () -> Unit,
    onSaveEdit: () -> Unit,
    onDelete: () -> Unit,
    onRegenerate: () -> Unit,
) {
    // Any role other than "user" is laid out as an assistant message, left-aligned and dark.
    val isUser = message.role == "user"
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
    ) {
        // While editing, the draft field replaces the bubble and the action row, and return@Column
        // skips everything below.
        if (editing) {
            OutlinedTextField(
                value = draft,
                onValueChange = onDraftChange,
                minLines = 2,
                colors = chatFieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            Row {
                TextButton(onClick = onCancelEdit) { Text("Cancel") }
                TextButton(onClick = onSaveEdit) { Text("Save") }
            }
            return@Column
        }
        // While this message is being regenerated, the streamed text replaces its content.
        val content = if (streamingText != null) streamingText else message.content
        Bubble(isUser) { MessageBubbleContent(content, isUser, streamingText) }
        // During regeneration the row hides its actions and shows only the streamed text.
        if (streamingText != null) return@Column
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (message.variants.size > 1) {
                // Clamping keeps the counter and the arrows valid even if the stored index is out
                // of range; active 5 with three variants shows 3/3, and the left arrow switches to
                // index 1.
                val active = message.active.coerceIn(0, message.variants.size - 1)
                // The arrows are disabled at either end of the variant list and during any stream,
                // not only this row's.
                SmallButton("‹", enabled = !streaming && active > 0) { onSwitch(active - 1) }
                Text("${active + 1}/${message.variants.size}", color = mutedText, style = MaterialTheme.typography.labelSmall)
                SmallButton("›", enabled = !streaming && active < message.variants.size - 1) { onSwitch(active + 1) }
            }
            SmallButton("Edit", enabled = !streaming, onClick = onEdit)
            SmallButton("Delete", enabled = !streaming, onClick = onDelete)
            // Edit and Delete are offered on every message, but Regenerate only where the caller
            // allows it.
            if (canRegenerate) SmallButton("Regenerate", enabled = !streaming, onClick = onRegenerate)
        }
    }
}

/** A rounded bubble, accent-tinted and right-aligned for the user, darker for the assistant. */
@Composable
private fun Bubble(isUser: Boolean, content: @Composable () -> Unit) {
    // The width cap of 620 dp keeps bubbles from stretching across wide screens.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start) {
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = if (isUser) zalleVikAccent.copy(alpha = 0.45f) else assistantBubble,
            modifier = Modifier.widthIn(max = 620.dp),
        ) { content() }
    }
}

@Composable
private fun SmallButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Zero vertical padding keeps the row of actions under each bubble compact.
    TextButton(
        onClick = onClick,
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
    ) { Text(label, style = MaterialTheme.typography.labelSmall) }
}

/**
 * Only the text and cursor colours are overridden; every other field colour keeps the Material
 * defaults.
 */
@Composable
private fun chatFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = zalleVikText,
    unfocusedTextColor = zalleVikText,
    cursorColor = zalleVikText,
)
