package com.zallevik.nativeapp

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ImportTest {
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"

    @Test
    fun bulkImportMergesByNameAndListsTheBrokenFile() {
        val repository = ZalleVikRepository(memoryDb())
        val files = listOf(
            PickedTextFile("1.json", """{"character":{"name":"Ann"},"messages":[{"speaker":"Ann","text":"Hi"},{"speaker":"You","text":"Yo"}]}"""),
            PickedTextFile("2.json", """{"character":{"name":"ann!","tagline":"Bard","tags":"a, b,,c"}}"""),
            PickedTextFile("3.json", "[1,2]"),
        )
        val result = importBackupFilesData(repository, emptyList(), files)
        assertEquals(listOf("chat", "character"), result.outcomes.map { it.kind })
        assertEquals(listOf(ImportFailure("3.json", "The backup must be a JSON object.")), result.failures)
        val ann = repository.listCharacters().single()
        assertEquals(listOf("Bard", "a,b,c"), listOf(ann.tagline, ann.tags.joinToString(",")))
        assertEquals(listOf("assistant", "user"), repository.listMessages(result.outcomes[0].chatId!!).map { it.role })
        // Names in another script match only the same name.
        importBackupData(repository, repository.listCharacters(), """{"name":"Алиса"}""")
        importBackupData(repository, repository.listCharacters(), """{"name":"Борис"}""")
        assertEquals(setOf("Ann", "Алиса", "Борис"), repository.listCharacters().map { it.name }.toSet())
    }

    @Test
    fun messageShapesAndRolesAreRepaired() {
        val repository = ZalleVikRepository(memoryDb())
        val outcome = importBackupData(repository, emptyList(), """{"name":"Kai","title":"Night",
            "chat":{"messages":[{"role":"user","content":["a",{"text":"b"}]},{"role":"user","message":"c"},{"text":" "}]}}""")
        assertEquals("Night", repository.getChat(outcome.chatId!!)!!.title)
        assertEquals(listOf("assistant" to "a\nb", "user" to "c"),
            repository.listMessages(outcome.chatId!!).map { it.role to it.content })
        assertEquals(1, outcome.warnings.size)
        assertEquals("Paste a backup JSON first.", assertFailsWith<NativeImportError> { importBackupData(repository, emptyList(), "\uFEFF ") }.message)
        assertTrue(assertFailsWith<NativeImportError> { importBackupData(repository, emptyList(), "{") }.message!!.startsWith("That isn't valid JSON"))
    }

    @Test
    fun pickedFilesGetTheirRemoteAvatarInlined() {
        val bytes = java.util.Base64.getDecoder().decode(png)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/a.png") { exchange ->
                exchange.sendResponseHeaders(if (exchange.requestURI.query == null) 200 else 404, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            TestApp(AppSettings(syncEnabled = false)).use { test ->
                val base = "http://127.0.0.1:${server.address.port}/a.png"
                val picked = listOf(
                    PickedTextFile("a.json", """{"character":{"name":"A","avatar":"$base"}}"""),
                    PickedTextFile("b.json", """{"name":"B","image_url":"$base?gone"}"""),
                )
                val prepared = runBlocking { test.app.prepareImportFiles(picked) }
                val result = importBackupFilesData(test.app.repository, emptyList(), prepared)
                assertEquals("data:image/png;base64,$png", result.outcomes[0].character.avatar)
                assertEquals("", result.outcomes[1].character.avatar)
                assertTrue(decodeImageDataUrl(result.outcomes[0].character.avatar) != null)
            }
        } finally {
            server.stop(0)
        }
    }
}
