/*
 * Chat message holding alternative texts in variants, with active picking which one content
 * returns.
 */
package com.zallevik.nativeapp

data class ChatMessage(
    val id: String,
    val chatId: String,
    val role: String,
    val variants: List<String>,
    val active: Int,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long = 0L,
) {
    /**
     * Clamps active into the list's index range, so active 5 with two variants gives the second;
     * empty variants yield an empty string.
     */
    val content: String
        get() = variants.getOrNull(active.coerceIn(0, (variants.size - 1).coerceAtLeast(0))).orEmpty()
}
