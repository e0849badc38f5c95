/*
 * One chat with a character: its title, the memory the prompt carries, and its timestamps.
 */
package com.zallevik.nativeapp

data class ChatRecord(
    val id: String,
    val characterId: String,
    val title: String,
    val memory: String = "",
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long = 0L,
)
