package com.zallevik.nativeapp

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class SyncTest {
    private fun peerSettings(name: String, key: String) =
        AppSettings(deviceName = name, syncKey = key, syncPort = freePort(), setupComplete = true)

    @Test
    fun twoInstancesExchangeAndAWrongKeyIsRefused() {
        TestApp(peerSettings("A", "shared")).use { a ->
            TestApp(peerSettings("B", "shared")).use { b ->
                TestApp(peerSettings("C", "other")).use { c ->
                    assertTrue(b.app.syncStatus.running)
                    val character = a.app.repository.createCharacter("Mira", firstMessage = "Hello")
                    a.app.repository.createChat(character)
                    val urlB = "127.0.0.1:${b.app.settings!!.syncPort}"
                    a.app.addPeer(urlB)
                    waitUntil { !a.app.syncing && a.app.syncStatus.lastSyncAt > 0 }
                    assertEquals("Synced with 1 peer", a.app.syncStatus.status)
                    assertEquals(listOf("Mira"), b.app.repository.listCharacters().map { it.name })
                    assertEquals(listOf("Hello"), b.app.repository.listChats().map { it.preview })
                    assertTrue(a.app.peers.single().lastSync > 0)

                    c.app.addPeer(urlB)
                    waitUntil { c.app.syncStatus.error }
                    assertTrue("Sync key rejected" in c.app.syncStatus.status)
                    assertTrue(b.app.repository.listCharacters().size == 1 && c.app.repository.listCharacters().isEmpty())
                }
            }
        }
    }

    @Test
    fun newerRowsWinAndTombstonesStay() {
        val a = ZalleVikRepository(memoryDb())
        val b = ZalleVikRepository(memoryDb())
        val engineA = SyncEngine(a)
        val engineB = SyncEngine(b)
        val chat = a.createChat(a.createCharacter("Mira"))
        val message = a.addMessage(chat.id, "user", "hi")
        engineB.merge(engineA.localBundle("A"))
        val stale = engineB.localBundle("B")

        Thread.sleep(5)
        a.deleteMessage(message.id)
        a.updateCharacter(a.getCharacter(chat.characterId)!!, a.getCharacter(chat.characterId)!!.copy(tagline = "new"))
        engineB.merge(engineA.localBundle("A"))
        engineA.merge(stale)
        assertTrue(b.getMessageAny(message.id)!!.deletedAt > 0 && a.getMessageAny(message.id)!!.deletedAt > 0)
        assertEquals("new", b.listCharacters().single().tagline)

        val tie = b.getChatAny(chat.id)!!
        b.upsertChat(tie.copy(deletedAt = tie.updatedAt))
        engineA.merge(engineB.localBundle("B"))
        engineB.merge(engineA.localBundle("A"))
        assertTrue(a.listChats().isEmpty() && b.listChats().isEmpty())
    }

    @Test
    fun clientRefusesMissingAddressOrKeyAndReportsAnUnreachablePeer() = runBlocking {
        val http = createPlatformHttpClient()
        try {
            val client = SyncClient(http)
            val bundle = SyncBundle()
            assertEquals("Peer address is empty.", assertFailsWith<OllamaException> { client.exchange(" ", "k", bundle) }.message)
            assertEquals("No sync key is set on this device.", assertFailsWith<OllamaException> { client.exchange("h", "", bundle) }.message)
            val port = freePort()
            assertTrue(assertFailsWith<OllamaException> { client.exchange("127.0.0.1:$port", "k", bundle) }.message!!
                .startsWith("Couldn't sync with http://127.0.0.1:$port."))
        } finally {
            http.close()
        }
    }
}
