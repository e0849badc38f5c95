/*
 * What one imported backup became: kind "chat" or "character", the character, the chat it made
 * if any, how many messages it holds, and warnings about repaired data.
 */
package com.zallevik.nativeapp

data class ImportOutcome(
    val kind: String,
    val character: CharacterCard,
    val chatId: String?,
    val messageCount: Int,
    val warnings: List<String>,
)

data class ImportFailure(val name: String, val message: String)

data class BulkImportResult(val outcomes: List<ImportOutcome>, val failures: List<ImportFailure>)
