/*
 * The message part of a streamed reply chunk: its role and the text piece it adds.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class OllamaChunkMessage(val role: String = "", val content: String = "")
