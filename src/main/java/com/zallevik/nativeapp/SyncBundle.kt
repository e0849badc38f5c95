/*
 * Everything one device sends another in a sync exchange: every character, chat and message,
 * soft-deleted ones included, so deletions travel as tombstones.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class SyncBundle(
    val deviceName: String = "",
    val serverTimeMs: Long = 0L,
    val characters: List<CharacterDto> = emptyList(),
    val chats: List<ChatDto> = emptyList(),
    val messages: List<MessageDto> = emptyList(),
)
