/*
 * A built prompt: the messages to send, the estimated token count and the number of turns kept.
 */
package com.zallevik.nativeapp

data class PromptResult(
    val messages: List<OllamaChatMessage>,
    val estimatedTokens: Int,
    val turnCount: Int,
)
