/*
 * Renders the app's root content: a centered spinner until the app state is ready, the setup flow
 * until the settings mark setup as complete, and afterwards the screen named by the top entry of a
 * back stack. Navigation callbacks push, pop or replace entries in the shared SnapshotStateList,
 * and recomposition then shows the new top entry. Two MutableState flags owned by the caller open
 * the character picker and the backup import dialogs. Both dialogs draw over the current screen,
 * and when they finish they can push a chat or character screen.
 */
package com.zallevik.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.ui.ChatScreen
import com.zallevik.nativeapp.ui.CharacterDetailScreen
import com.zallevik.nativeapp.ui.CharacterEditorScreen
import com.zallevik.nativeapp.ui.SetupScreen
import com.zallevik.nativeapp.ui.appBackground

/**
 * The caller owns the back stack and both dialog flags, so the navigation state and open dialogs
 * stay the same across recompositions of this function.
 */
@Composable
internal fun ZalleVikAppContent(
    app: AppState,
    backStack: SnapshotStateList<Screen>,
    debugImport: Boolean,
    pickerOpen: MutableState<Boolean>,
    importOpen: MutableState<Boolean>,
) {
    Box(
        Modifier.fillMaxSize().background(appBackground).safeDrawingPadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The return@Box leaves only the Box content lambda, so nothing besides the spinner is
        // drawn while the app is not ready.
        if (!app.ready) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return@Box
        }
        // Null settings fail this check the same way an incomplete setup does, so both cases show
        // the setup flow.
        if (app.settings?.setupComplete == true) {
            // An empty stack shows the Chats home tab without adding that entry to the stack.
            val current = backStack.lastOrNull() ?: Screen.Home(HomeTab.Chats)
            // With only the home shell on the stack there is nothing to return to in-app,
            // so system back is left unhandled here.
            val canGoBack = backStack.size > 1
            PlatformBackHandler(enabled = canGoBack) { backStack.removeLastOrNull() }
            // Content is capped at 820dp wide, and the outer TopCenter alignment centers it
            // horizontally on wider displays.
            Box(Modifier.widthIn(max = 820.dp).fillMaxSize()) {
                when (current) {
                    is Screen.Home -> HomeShell(
                        app = app,
                        initialTab = current.tab,
                        onTabChange = {
                            // Tab navigation replaces the whole stack with the new shell.
                            backStack.clear()
                            backStack.add(Screen.Home(it))
                        },
                        onOpenChat = { backStack.add(Screen.Chat(it)) },
                        onOpenNewChat = { pickerOpen.value = true },
                        onOpenCharacter = { backStack.add(Screen.CharacterDetail(it)) },
                        onOpenCharacterEditor = { backStack.add(Screen.CharacterEditor(null)) },
                        onOpenImport = { importOpen.value = true },
                    )
                    is Screen.Chat -> ChatScreen(
                        app = app,
                        chatId = current.id,
                        onBack = { backStack.removeLastOrNull() },
                    )
                    is Screen.CharacterDetail -> CharacterDetailScreen(
                        app = app,
                        characterId = current.id,
                        onBack = { backStack.removeLastOrNull() },
                        onEdit = { backStack.add(Screen.CharacterEditor(it)) },
                        onOpenChat = { backStack.add(Screen.Chat(it)) },
                        onDeleted = {
                            backStack.clear()
                            backStack.add(Screen.Home(HomeTab.Chats))
                        },
                    )
                    is Screen.CharacterEditor -> CharacterEditorScreen(
                        app = app,
                        existingId = current.id,
                        onBack = { backStack.removeLastOrNull() },
                        onSaved = {
                            backStack.removeLastOrNull()
                            backStack.add(Screen.CharacterDetail(it))
                        },
                    )
                }
            }
            // The flag is cleared before the character lookup. If the character is not found, the
            // dialog closes and no chat is created.
            if (pickerOpen.value) {
                // The app state is refreshed after the chat is created so lists that read it
                // include the new chat before the chat screen is pushed.
                CharacterPickerDialog(
                    app = app,
                    onDismiss = { pickerOpen.value = false },
                    onCharacterSelected = { characterId ->
                        pickerOpen.value = false
                        val character = app.repository.getCharacter(characterId) ?: return@CharacterPickerDialog
                        val chat = app.repository.createChat(character)
                        app.refresh()
                        backStack.add(Screen.Chat(chat.id))
                    },
                )
            }
            // An empty outcome list only closes the dialog and leaves the stack as it was.
            if (importOpen.value) {
                ImportBackupDialog(
                    app = app,
                    debugImport = debugImport,
                    onDismiss = { importOpen.value = false },
                    onFinished = { outcomes ->
                        importOpen.value = false
                        if (outcomes.isNotEmpty()) {
                            // With one outcome, its chat opens if it has a chat id, and otherwise
                            // that character's detail screen opens on top of the current stack.
                            if (outcomes.size == 1) {
                                val outcome = outcomes.first()
                                backStack.add(
                                    outcome.chatId?.let { Screen.Chat(it) }
                                        ?: Screen.CharacterDetail(outcome.character.id),
                                )
                            } else {
                                // With several outcomes, the Chats tab is chosen if at least one
                                // of them produced a chat. For example, three imports where only
                                // one has a chat id go to Chats, while three with none go to
                                // Characters.
                                val targetTab =
                                    if (outcomes.any { it.chatId != null }) HomeTab.Chats else HomeTab.Characters
                                // The stack is replaced rather than pushed onto, so back from the
                                // chosen tab has no earlier entry to return to.
                                backStack.clear()
                                backStack.add(Screen.Home(targetTab))
                            }
                        }
                    },
                )
            }
        } else {
            // The update banner sits above the setup screen, and weight(1f) gives the setup screen
            // all the remaining height.
            Column(Modifier.fillMaxSize()) {
                UpdateBanner(app)
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    SetupScreen(app)
                }
            }
        }
    }
}
