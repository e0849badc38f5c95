/*
 * Serializable message holding just a role and its text content.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class OllamaChatMessage(val role: String, val content: String)
