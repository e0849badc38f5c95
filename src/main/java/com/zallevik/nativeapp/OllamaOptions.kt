/*
 * Serializable settings whose snake_case property names are used directly as JSON keys.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class OllamaOptions(
    val temperature: Double,
    val top_p: Double,
    val repeat_penalty: Double,
    val num_ctx: Int,
    val num_predict: Int
)
