/*
 * Renders one chat message's text in a padded Compose Text, coloured by whether the user sent it.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Text inside a chat bubble, with a neutral waiting cue for empty streams. */
@Composable
internal fun MessageBubbleContent(
    content: String,
    isUser: Boolean,
    streamingText: String?
) {
    // Blank content shows "…" only while streamingText is non-null, such as an open stream with no
    // tokens yet; only its nullness matters here, and its characters are never drawn.
    Text(
        text = content.ifBlank { if (streamingText != null) "…" else "" },
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        color = if (isUser) zalleVikText else Color(0xFFD8D0E8),
        style = MaterialTheme.typography.bodyMedium
    )
}
