package com.zallevik.nativeapp

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PromptBuilderTest {
    private val character = CharacterCard(
        id = "c", name = "Mira", description = "{{char}} guards {{ USER }}.", personality = "Calm",
        exampleDialogue = "<BOT>: Halt.", createdAt = 1, updatedAt = 1,
    )
    private val chat = ChatRecord(id = "chat", characterId = "c", title = "t", memory = "Met at dawn", createdAt = 1, updatedAt = 1)

    private fun message(role: String, text: String, at: Long) = ChatMessage("m$at", "chat", role, listOf(text), 0, at, at)

    @Test
    fun systemCarriesCardMemoryAndMacrosAndTurnsAlternate() {
        val history = listOf(message("assistant", "Who goes there?", 1), message("user", "A friend.", 2),
            message("user", "Let me in.", 3), message("assistant", "No.", 4))
        val result = buildPrompt(character, chat, history, AppSettings())
        val system = result.messages.first()
        assertEquals("system", system.role)
        assertTrue("# Mira\nMira guards User." in system.content)
        assertTrue("## What you remember\nMet at dawn" in system.content)
        assertTrue("Character notes:\nMira: Halt." in system.content && "You are Mira" in system.content)
        assertEquals(listOf("assistant", "user", "assistant"), result.messages.drop(1).map { it.role })
        assertEquals("A friend.\n\nLet me in.", result.messages[2].content)
        assertEquals(3, result.turnCount)

        val regenerate = buildPrompt(character, chat, history, AppSettings(), excludeLastAssistant = true)
        assertEquals("user", regenerate.messages.last().role)
    }

    @Test
    fun oldTurnsAreDroppedOutsideTheBudgetButTheNewestStays() {
        val long = "x".repeat(4000)
        val history = listOf(message("user", "oldest", 1), message("assistant", long, 2), message("user", long, 3))
        val result = buildPrompt(character, chat, history, AppSettings(contextLength = 1024, maxTokens = 256))
        assertEquals(listOf(long), result.messages.drop(1).map { it.content })
        assertFalse(result.messages.any { it.content == "oldest" })
    }
}
