/*
 * Runs an embedded Ktor CIO server on all interfaces that serves the sync module. Repeated start
 * calls reuse the running engine, and stop clears it so start can build a new one.
 */
package com.zallevik.nativeapp

import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer

class PlatformSyncServer(
    private val syncEngine: SyncEngine,
    private val keyProvider: () -> String,
    private val deviceNameProvider: () -> String,
    private val port: Int,
) {
    private var engine: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? = null

    fun start() {
        if (engine != null) return
        engine = embeddedServer(CIO, port = port, host = "0.0.0.0") {
            zalleVikSyncModule(syncEngine, keyProvider, deviceNameProvider)
        }
        engine?.start(wait = false)
    }

    fun stop() {
        // Stops the server, allowing 500 ms of grace and a 2000 ms hard timeout.
        engine?.stop(500, 2000)
        engine = null
    }
}
