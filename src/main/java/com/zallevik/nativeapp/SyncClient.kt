/*
 * Posts the local SyncBundle as JSON to the peer's /sync/exchange endpoint, with the sync key in a
 * request header, and decodes the reply as a SyncBundle. Errors raised inside the request block
 * reach the caller as an OllamaException with a readable message, except coroutine cancellation,
 * which propagates unchanged.
 */
package com.zallevik.nativeapp

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/** Calls a peer device's sync endpoint and returns the peer's state. */
class SyncClient(private val client: HttpClient) {

    /**
     * Send [bundle] to the peer at [peerUrl] guarded by [syncKey], and receive back the
     * peer's (merged) authoritative state. Throws [OllamaException] with a sentence-case
     * message on any failure.
     */
    suspend fun exchange(peerUrl: String, syncKey: String, bundle: SyncBundle): SyncBundle {
        val base = normalizePeerUrl(peerUrl)
        // Both checks run before any request is sent, so an empty address or key fails without
        // network traffic.
        if (base.isBlank()) throw OllamaException("Peer address is empty.")
        if (syncKey.isBlank()) throw OllamaException("No sync key is set on this device.")

        return try {
            val response: HttpResponse = client.post("$base/sync/exchange") {
                contentType(ContentType.Application.Json)
                header(SYNC_KEY_HEADER, syncKey)
                setBody(bundle)
            }
            // 401 is tested before the general success check so that a key mismatch gets its own
            // message instead of the generic HTTP error.
            if (response.status.value == 401) {
                throw OllamaException("Sync key rejected by $base. Use the same key on both devices.")
            }
            if (!response.status.isSuccess()) {
                // The error body is cut to its first 300 characters to keep the message short.
                val detail = response.bodyAsText().take(300)
                throw OllamaException("Peer $base returned HTTP ${response.status.value}: $detail")
            }
            response.body()
        } catch (e: OllamaException) {
            // Rethrown as-is so that the specific messages above are not rewrapped by the generic
            // catch below.
            throw e
        } catch (e: CancellationException) {
            // Structured concurrency: a cancelled call must rethrow, not masquerade as a failure.
            throw e
        } catch (e: Exception) {
            // Any other failure, e.g. the peer being unreachable.
            throw OllamaException("Couldn't sync with $base. Is the app running on that device and reachable? ${e.message.orEmpty()}")
        }
    }
}
