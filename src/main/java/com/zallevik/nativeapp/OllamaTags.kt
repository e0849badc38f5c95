/*
 * Decodes a model list; if the models key is absent, it becomes an empty list.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class OllamaTags(val models: List<OllamaModel> = emptyList())
