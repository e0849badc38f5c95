/*
 * A chat together with its character and its live messages, as the chat screen shows them.
 */
package com.zallevik.nativeapp

data class ChatBundle(
    val character: CharacterCard,
    val chat: ChatRecord,
    val messages: List<ChatMessage>,
)
