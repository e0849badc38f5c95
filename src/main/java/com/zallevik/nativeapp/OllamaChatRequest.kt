/*
 * Serializable body of an Ollama chat call, streaming by default, that sends model, message
 * history and options, and names the wire field keep_alive.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OllamaChatRequest(
    val model: String,
    val messages: List<OllamaChatMessage>,
    val stream: Boolean = true,
    @SerialName("keep_alive")
    val keepAlive: String = "30m",
    val options: OllamaOptions
)
