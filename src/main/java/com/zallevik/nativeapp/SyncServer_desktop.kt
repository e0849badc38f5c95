/*
 * Configures a Ktor application for peer sync: JSON content negotiation first, then two routes. An
 * exchange request checks the key, decodes the peer's bundle, and merges it into the engine. It
 * then answers with the engine's local bundle stamped with the current time. Both providers are
 * called on each request, so changes to the key or device name apply without reinstalling the
 * module.
 */
package com.zallevik.nativeapp

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json

/**
 * Installs the sync routes (`/sync/info`, `/sync/exchange`) on [this].
 *
 * `/sync/info` needs no key. `/sync/exchange` is only served when the local key is non-blank
 * and equals the supplied header value; otherwise it responds `401` with
 * `{"error":"Invalid sync key"}`.
 */
internal fun Application.zalleVikSyncModule(
    syncEngine: SyncEngine,
    keyProvider: () -> String,
    deviceNameProvider: () -> String,
) {
    install(ContentNegotiation) {
        json(
            Json {
                // Lets peers send fields this side does not know without decoding failing.
                ignoreUnknownKeys = true
                encodeDefaults = true
                isLenient = true
            },
        )
    }
    routing {
        get("/sync/info") {
            call.respond(SyncInfo(deviceName = deviceNameProvider()))
        }
        post("/sync/exchange") {
            val suppliedKey = call.request.headers[SYNC_KEY_HEADER]
            // Read per request, so a changed key takes effect on the next exchange.
            val expectedKey = keyProvider()
            // Blank local key, or a blank/absent/mismatched supplied key, is rejected with 401.
            if (expectedKey.isBlank() || suppliedKey != expectedKey) {
                call.respond(
                    HttpStatusCode.Unauthorized,
                    mapOf("error" to "Invalid sync key"),
                )
                // Ends the handler before the body is read, so rejected requests never reach
                // merge.
                return@post
            }
            val inbound = call.receive<SyncBundle>()
            syncEngine.merge(inbound)
            // Built after merge, so the reply already includes the inbound records.
            val localBundle = syncEngine.localBundle(deviceNameProvider())
            // Stamps the reply with this server's current time, replacing the bundle's own
            // serverTimeMs.
            call.respond(localBundle.copy(serverTimeMs = nowMs()))
        }
    }
}
