package com.zallevik.nativeapp

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

class OllamaClientTest {
    private var lastBody = ""
    private val firstTokenSeen = CountDownLatch(1)
    @Volatile private var streamed = false
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/tags") { exchange ->
            val body = """{"models":[{"name":"b","size":1},{"name":""},{"name":"a"}]}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        createContext("/api/chat") { exchange ->
            lastBody = exchange.requestBody.readBytes().decodeToString()
            val model = Regex("\"model\":\"([^\"]+)\"").find(lastBody)!!.groupValues[1]
            if (model == "slow") {
                // The reply ends only once the client has shown its first token, or after 5 s.
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.use { out ->
                    out.write("{\"message\":{\"content\":\"Hel\"}}\n".toByteArray())
                    out.flush()
                    streamed = firstTokenSeen.await(5, TimeUnit.SECONDS)
                    out.write("{\"message\":{\"content\":\"lo\"},\"done\":true}\n".toByteArray())
                }
                return@createContext
            }
            val lines = when (model) {
                "good" -> listOf("""{"message":{"role":"assistant","content":"Hel"}}""", "not json",
                    """{"message":{"content":"lo"},"done":true}""", """{"message":{"content":"late"}}""")
                "broken" -> listOf("""{"message":{"content":"x"}}""", """{"error":"model crashed"}""")
                else -> listOf("""{"done":true}""")
            }
            val status = if (model == "missing") 404 else 200
            val body = (if (status == 404) """{"error":"model not found"}""" else lines.joinToString("\n")).toByteArray()
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val url = "127.0.0.1:${server.address.port}"
    private val http = createPlatformHttpClient()
    private val client = OllamaClient(http)
    private val prompt = listOf(OllamaChatMessage("user", "Hi"))

    @AfterTest
    fun stop() {
        http.close()
        server.stop(0)
    }

    @Test
    fun replyStreamsUntilDoneWithTheSettingsSent() = runBlocking {
        val tokens = client.streamChat(url, "good", prompt, AppSettings(contextLength = 2048, maxTokens = 48)).toList()
        assertEquals(listOf("Hel", "lo"), tokens)
        assertTrue("\"num_ctx\":2048" in lastBody && "\"num_predict\":48" in lastBody && "\"keep_alive\":\"30m\"" in lastBody)
        val slow = client.streamChat(url, "slow", prompt, AppSettings()).onEach { firstTokenSeen.countDown() }.toList()
        assertEquals(listOf("Hel", "lo"), slow)
        assertTrue(streamed, "the first token came only after the whole reply")
    }

    @Test
    fun failuresBecomeReadableErrors() = runBlocking {
        val settings = AppSettings()
        suspend fun failure(model: String, base: String = url) =
            assertFailsWith<OllamaException> { client.streamChat(base, model, prompt, settings).toList() }.message!!
        assertEquals("model crashed", failure("broken"))
        assertTrue(failure("missing").startsWith("Ollama returned HTTP 404: {\"error\":\"model not found\"}"))
        assertTrue(failure("empty").startsWith("The model returned an empty reply."))
        assertEquals("Pick a model first.", failure(""))
        assertEquals("Set an Ollama address first.", failure("good", " "))
        assertTrue(failure("good", "127.0.0.1:${freePort()}").startsWith("Ollama request failed:"))
    }

    @Test
    fun settingsRefreshListsTheServersModels() = TestApp(AppSettings(ollamaUrl = url, syncEnabled = false)).use { test ->
        test.app.refreshModels()
        waitUntil { test.app.models.isNotEmpty() }
        assertEquals(listOf("a", "b"), test.app.models)
    }
}
