package com.zallevik.nativeapp

data class ChatSummary(
    val chat: ChatRecord,
    val characterName: String,
    val characterTagline: String,
    val characterAvatar: String = "",
    val lastMessage: String,
    val lastMessageRole: String,
    val lastMessageAt: Long,
)
