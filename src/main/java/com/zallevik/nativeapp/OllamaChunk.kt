/*
 * One streamed reply chunk; every field has a default, so error-only or final chunks still decode.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class OllamaChunk(
    val message: OllamaChunkMessage? = null,
    val done: Boolean = false,
    val error: String? = null
)
