/*
 * Wraps an Ollama server's HTTP API: one call fetches the installed model names, and the other
 * posts a chat and streams the reply as text pieces. Both take the server address on each call,
 * normalize it and refuse a blank result. Both turn any failure other than cancellation into an
 * OllamaException with a readable message. The chat flow is cold, so the checks and the request
 * run only when it is collected.
 */
package com.zallevik.nativeapp

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.Json

class OllamaClient(
    private val client: HttpClient,
) {
    /**
     * Unknown keys are ignored so that fields the server sends but the data classes lack don't
     * make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Lists the models installed on the Ollama server (GET /api/tags). */
    suspend fun listModels(baseUrl: String): List<String> {
        val base = normalizeBaseUrl(baseUrl)
        if (base.isBlank()) throw OllamaException("Set an Ollama address first.")
        try {
            val response = client.get("$base/api/tags")
            if (!response.status.isSuccess()) {
                // The body is cut to 300 characters to keep a large error page out of the message.
                throw OllamaException("Ollama returned HTTP ${response.status.value}: ${response.bodyAsText().take(300)}")
            }
            // Blank names are dropped and the rest sorted, so tags named "b", "" and "a" give
            // ["a", "b"].
            return response.body<OllamaTags>().models.map { it.name }.filter { it.isNotBlank() }.sorted()
        } catch (error: OllamaException) {
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw OllamaException("Can't reach Ollama at $base. Is it running and reachable from this device? ${error.message.orEmpty()}")
        }
    }

    /**
     * Sends a chat request (POST /api/chat) and emits the content tokens of
     * the reply line by line, until a chunk marked done or the end of the body.
     */
    fun streamChat(
        baseUrl: String,
        model: String,
        prompt: List<OllamaChatMessage>,
        settings: AppSettings,
    ): Flow<String> = flow {
        val base = normalizeBaseUrl(baseUrl)
        if (base.isBlank()) throw OllamaException("Set an Ollama address first.")
        if (model.isBlank()) throw OllamaException("Pick a model first.")
        if (prompt.isEmpty()) throw OllamaException("There is nothing to send yet.")

        val body = OllamaChatRequest(
            model = model,
            messages = prompt,
            options = OllamaOptions(
                temperature = settings.temperature.toDouble(),
                top_p = settings.topP.toDouble(),
                repeat_penalty = settings.repeatPenalty.toDouble(),
                num_ctx = settings.contextLength,
                num_predict = settings.maxTokens,
            ),
        )

        try {
            client.preparePost("$base/api/chat") {
                contentType(ContentType.Application.Json)
                setBody(body)
            }.execute { response ->
                if (!response.status.isSuccess()) {
                    throw OllamaException("Ollama returned HTTP ${response.status.value}: ${response.bodyAsText().take(500)}")
                }
                val channel = response.bodyAsChannel()
                var emitted = false
                while (true) {
                    // A null line means the body has ended, which stops the loop just as a done chunk
                    // would.
                    val line = channel.readUTF8Line() ?: break
                    if (line.isBlank()) continue
                    // A line that doesn't decode is skipped silently rather than ending the stream.
                    val chunk = runCatching { json.decodeFromString<OllamaChunk>(line) }.getOrNull() ?: continue
                    // An error field in a chunk ends the stream with the server's own text.
                    if (chunk.error != null) throw OllamaException(chunk.error)
                    val token = chunk.message?.content.orEmpty()
                    if (token.isNotEmpty()) {
                        emitted = true
                        emit(token)
                    }
                    if (chunk.done) break
                }
                // Reached after a done chunk or the end of the body; an empty reply is reported even
                // when the response was otherwise successful.
                if (!emitted) {
                    throw OllamaException("The model returned an empty reply. Check that the model is loaded and try again.")
                }
            }
        } catch (error: OllamaException) {
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw OllamaException("Ollama request failed: ${error.message ?: error::class.simpleName}. Check the address and that the selected model exists.")
        }
    }.flowOn(Dispatchers.Default)
}
