/*
 * Accumulates streamed tokens in a caller-owned buffer and republishes the full text to Compose
 * state after each one.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Appends each streamed token to the buffer and publishes the text so far. */
internal class StreamingTokenCollector(
    private val buffer: StringBuilder,
    private val streamingText: MutableState<String?>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        buffer.append(value)
        // Publishes a snapshot string, so every token leaves observers holding the whole text
        // received so far.
        streamingText.value = buffer.toString()
    }
}
