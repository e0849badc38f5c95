/*
 * One installed model as /api/tags lists it; only its name is read.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class OllamaModel(val name: String = "")
