package com.zallevik.nativeapp

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.zallevik.nativeapp.db.ZalleVikDb
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

fun memoryDb(): ZalleVikDb {
    val driver = JdbcSqliteDriver("jdbc:sqlite:")
    ZalleVikDb.Schema.create(driver)
    return ZalleVikDb(driver)
}

fun freePort(): Int = ServerSocket(0).use { it.localPort }

fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

/** An AppState on its own store, joined as Main joins it; LAN discovery stays off. */
class TestApp(settings: AppSettings) : AutoCloseable {
    val db = memoryDb()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val http = createPlatformHttpClient()
    val app: AppState

    init {
        SettingsRepository(db).save(settings.copy(lanDiscoveryEnabled = false, autoCheckUpdates = false))
        app = AppState(ZalleVikRepository(db), SettingsRepository(db), OllamaClient(http), http, DesktopUpdateInstaller(), scope)
        // The sync server starts just after ready, so wait until its start has been reported.
        waitUntil { app.ready && app.syncStatus.status.isNotEmpty() }
    }

    override fun close() {
        app.dispose()
        scope.cancel()
        http.close()
    }
}
