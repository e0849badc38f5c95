/*
 * The dialog that starts a new chat: it lists the characters with avatar, name and tagline, and a
 * click hands the chosen character's id to the caller, which creates the chat. With no characters
 * it only says to create or import one first.
 */
package com.zallevik.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.ui.zalleVikText

/**
 * The dialog holds no state of its own and reads app.characters on each composition, so the list
 * follows AppState as it changes. A click only passes the character's id to onCharacterSelected.
 * Hiding the dialog and creating the chat are left to the caller. Cancel and a click outside both
 * go to onDismiss.
 */
@Composable
internal fun CharacterPickerDialog(
    app: AppState,
    onDismiss: () -> Unit,
    onCharacterSelected: (String) -> Unit,
) {
    // Only the confirm slot is filled, and it holds Cancel. There is no dismissButton, so no
    // button here confirms a choice; picking a row is the only way to make one.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF241D33),
        titleContentColor = zalleVikText,
        textContentColor = zalleVikText,
        title = { Text("New chat") },
        text = {
            val characters = app.characters
            if (characters.isEmpty()) {
                // The empty case offers no action of its own. The user leaves through Cancel or a
                // click outside, and nothing is selected.
                Text("No characters yet. Create or import a character first.")
            } else {
                // heightIn caps the list at 420dp, and verticalScroll lets a longer list scroll
                // inside that limit. This is a plain Column rather than a lazy list, so every
                // character row is composed at once.
                Column(
                    Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Each row is clickable across its full width. clip comes before clickable, so
                    // the ripple stays inside the rounded corners. padding comes after clickable,
                    // so the padding is part of the touch area.
                    characters.forEach { character ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { onCharacterSelected(character.id) }
                                .padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            CharacterAvatar(character.name, character.avatar, 40.dp)
                            // weight(1f) gives the text the width left over after the avatar and
                            // the spacing. A long name is then cut by the ellipsis instead of
                            // widening the row.
                            Column(Modifier.weight(1f)) {
                                Text(character.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // A blank tagline is skipped entirely, so such a row shows only
                                // the name line next to the avatar.
                                if (character.tagline.isNotBlank()) {
                                    Text(
                                        character.tagline,
                                        color = Color(0xFFBDB3D6),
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
        },
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFFC9B6FF)),
            ) { Text("Cancel") }
        },
    )
}
