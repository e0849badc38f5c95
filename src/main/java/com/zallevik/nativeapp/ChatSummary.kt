/*
 * Bundles a chat record with its character's display details and a message preview, its role and
 * an update time.
 */
package com.zallevik.nativeapp

data class ChatSummary(
    val chat: ChatRecord,
    val characterName: String,
    val characterTagline: String,
    val characterAvatar: String = "",
    val preview: String,
    val previewRole: String,
    val updatedAt: Long,
)
