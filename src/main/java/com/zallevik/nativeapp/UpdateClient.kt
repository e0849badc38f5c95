/*
 * Fetches release metadata and a checksum listing over HTTP through a shared Ktor client. latest
 * throws on a blank URL or a non-success status, while checksums quietly returns an empty map on a
 * non-success status. The two calls are independent and keep no state between them.
 */
package com.zallevik.nativeapp

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.isSuccess

class UpdateClient(private val client: HttpClient) {
    suspend fun latest(updateUrl: String): ReleaseInfo {
        // A whitespace-only URL also counts as blank, so it is rejected before any request is
        // sent.
        if (updateUrl.isBlank()) throw OllamaException("No update URL is configured.")
        val response = client.get {
            url(updateUrl)
            accept(ContentType.Application.Json)
        }
        if (!response.status.isSuccess()) {
            throw OllamaException("Update check failed: HTTP ${response.status.value}.")
        }
        return response.body()
    }

    // Reads a checksum listing ("<hash> <file>" per line) into a map of file name to lowercase hash.
    suspend fun checksums(checksumUrl: String): Map<String, String> {
        val response = client.get { url(checksumUrl) }
        if (!response.status.isSuccess()) return emptyMap()
        // If a file name appears twice, the later line's hash wins, as toMap keeps the last pair.
        return response.bodyAsText()
            .lineSequence()
            .mapNotNull { line ->
                val parts = line.trim().split(Regex("\\s+"), limit = 2)
                // Lines with one field or a hash shorter than 32 characters are skipped; for
                // example, a 64-character hash followed by "*app.zip" maps app.zip to that hash in
                // lowercase.
                if (parts.size == 2 && parts[0].length >= 32) {
                    parts[1].removePrefix("*").trim() to parts[0].lowercase()
                } else {
                    null
                }
            }
            .toMap()
    }
}
