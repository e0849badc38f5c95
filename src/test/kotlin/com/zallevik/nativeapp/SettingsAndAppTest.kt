package com.zallevik.nativeapp

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SettingsAndAppTest {
    @Test
    fun everySettingSavedIsLoaded() {
        val repository = SettingsRepository(memoryDb())
        val saved = AppSettings(
            ollamaUrl = "http://127.0.0.1:21434", chatModel = "stub-model:latest", temperature = 0.5f,
            topP = 0.7f, repeatPenalty = 1.3f, contextLength = 2048, maxTokens = 128, deviceName = "Desk",
            deviceId = "dev-1", syncKey = "key-1", syncPort = 18123, syncEnabled = false, setupComplete = true,
            fontScale = 1.2f, highContrast = true, pinnedChats = listOf("a", "b"),
            updateUrl = "http://127.0.0.1:3001/releases/latest", autoCheckUpdates = false, lanDiscoveryEnabled = false,
        )
        repository.save(saved)
        assertEquals(saved, repository.load())
    }

    @Test
    fun badStoredValuesFallBackAndNewIdsStay() {
        val db = memoryDb()
        listOf("font_scale" to "2.0", "pinned_chats" to "a, ,b", "high_contrast" to "TRUE", "num_ctx" to "lots")
            .forEach { (key, value) -> db.zalleVikQueries.upsertSetting(key, value) }
        val first = SettingsRepository(db).load()
        assertEquals(1.5f, first.fontScale)
        assertEquals(listOf("a", "b"), first.pinnedChats)
        assertFalse(first.highContrast)
        assertEquals(4096, first.contextLength)
        assertTrue(first.updateUrl.startsWith("https://"))
        assertFalse(first.setupComplete)
        val second = SettingsRepository(db).load()
        assertEquals(first.deviceId, second.deviceId)
        assertEquals(first.syncKey, second.syncKey)
    }

    @Test
    fun setupCompletesAndChatsArePinnedAndOpened() = TestApp(AppSettings(syncEnabled = false)).use { test ->
        val app = test.app
        assertFalse(app.settings!!.setupComplete)
        app.saveSettings(app.settings!!.copy(ollamaUrl = "localhost:11434/", chatModel = "m", setupComplete = true, updateUrl = " "))
        val stored = SettingsRepository(test.db).load()
        assertTrue(stored.setupComplete)
        assertEquals("http://localhost:11434", stored.ollamaUrl)
        assertTrue(stored.updateUrl.startsWith("https://"))

        // The character picker's path: look the character up, create its chat, refresh.
        val created = app.repository.createCharacter("Mira", firstMessage = "Hello, {{user}}.")
        val chat = app.repository.createChat(app.repository.getCharacter(created.id)!!)
        app.refresh()
        assertEquals(listOf(chat.id), app.chats.map { it.chat.id })
        assertEquals("Hello, {{user}}.", app.chats.single().preview)

        app.togglePinned(chat.id)
        assertTrue(app.isPinned(chat.id))
        assertEquals(listOf(chat.id), SettingsRepository(test.db).load().pinnedChats)
        app.togglePinned(chat.id)
        assertFalse(app.isPinned(chat.id))
    }
}
