/*
 * Serializable chat message carrying text variants and timestamps; decoding input without
 * deletedAt yields 0.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class MessageDto(
    val id: String,
    val chatId: String,
    val role: String,
    val variants: List<String>,
    val active: Int,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long = 0,
)
