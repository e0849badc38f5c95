/*
 * Serializable character card as peers exchange it; optional fields take their defaults when
 * absent from decoded input.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class CharacterDto(
    val id: String,
    val name: String,
    val tagline: String = "",
    val description: String = "",
    val personality: String = "",
    val scenario: String = "",
    val firstMessage: String = "",
    val exampleDialogue: String = "",
    val tags: List<String> = emptyList(),
    val avatar: String = "",
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long = 0L,
)
