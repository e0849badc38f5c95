package com.zallevik.nativeapp

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RepositoryTest {
    @Test
    fun charactersChatsAndMessagesRoundTripAndDeleteSoftly() {
        val repository = ZalleVikRepository(memoryDb())
        val character = repository.createCharacter("  Mira ", tags = listOf("elf", "mage"), firstMessage = "Hi.")
        val chat = repository.createChat(character)
        val user = repository.addMessage(chat.id, "user", "Hello")
        val reply = repository.addMessage(chat.id, "assistant", "Greetings")
        assertEquals(listOf("Hi.", "Hello", "Greetings"), repository.listMessages(chat.id).map { it.content })
        assertTrue(user.createdAt < reply.createdAt)

        repository.updateMessageVariants(reply.id, listOf("Greetings", "Well met"), 1)
        repository.editActiveVariant(reply.id, "Well met, traveller")
        assertEquals(listOf("Greetings", "Well met, traveller"), repository.getMessage(reply.id)!!.variants)
        assertEquals("Well met, traveller", repository.listChats().single().preview)

        val edited = repository.updateCharacter(character, character.copy(tagline = "Archmage"))
        assertEquals(listOf("Mira", "Archmage", "elf,mage"), listOf(edited.name, edited.tagline, edited.tags.joinToString(",")))
        repository.updateChatTitleAndMemory(chat, " ", "  She owes me a favour. ")
        assertEquals(chat.title to "She owes me a favour.", repository.getChat(chat.id)!!.let { it.title to it.memory })

        repository.deleteMessage(user.id)
        assertEquals(2, repository.listMessages(chat.id).size)
        repository.deleteCharacter(character.id)
        assertTrue(repository.listCharacters().isEmpty() && repository.listChats().isEmpty())
        assertTrue(repository.getMessageAny(reply.id)!!.deletedAt > 0)
        assertTrue(repository.getChatAny(chat.id)!!.deletedAt > 0)
    }

    @Test
    fun storedValuesDecodeLeniently() {
        val repository = ZalleVikRepository(memoryDb())
        assertEquals(listOf("plain text"), repository.decodeVariants("plain text"))
        assertEquals(emptyList(), repository.decodeVariants(" "))
        assertEquals(listOf("a", "b"), repository.decodeTags(" a, ,b "))
        val chat = repository.createChat(repository.createCharacter("Nox"))
        val message = repository.addMessage(chat.id, "user", "x")
        repository.updateMessageVariants(message.id, listOf("one", "two", "three"), 5)
        assertEquals("three", repository.getMessage(message.id)!!.content)
        assertNull(repository.getBundle("missing"))
    }
}
