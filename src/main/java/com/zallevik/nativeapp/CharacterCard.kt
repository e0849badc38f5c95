/*
 * Holds a character's profile text, tags and timestamps, where only id, name, createdAt and
 * updatedAt are required and every other field defaults to empty or zero.
 */
package com.zallevik.nativeapp

data class CharacterCard(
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
    val deletedAt: Long = 0,
)
