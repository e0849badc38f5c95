/*
 * Serializable chat record; memory and deletedAt take their defaults when absent from decoded
 * input.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class ChatDto(
    val id: String,
    val characterId: String,
    val title: String,
    val memory: String = "",
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long = 0L,
)
