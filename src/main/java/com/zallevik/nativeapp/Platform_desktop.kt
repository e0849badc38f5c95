/*
 * Desktop implementations of the platform hooks: a SQLite database under the user's home
 * directory, a lenient JSON HTTP client with long timeouts, a device name, an Ollama default URL,
 * an update asset name and a LAN IPv4 address. The back handler does nothing here.
 */
package com.zallevik.nativeapp

import androidx.compose.runtime.Composable
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.zallevik.nativeapp.db.ZalleVikDb
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

fun createSqlDriver(): SqlDriver {
    // Loads the SQLite JDBC driver class before the connection URL is used.
    Class.forName("org.sqlite.JDBC")
    val dir = File(System.getProperty("user.home") ?: ".", ".zallevik-native").apply { mkdirs() }
    val databaseFile = File(dir, "zallevik.db")
    // A file that is missing or zero bytes long counts as new, so an empty file also gets the
    // schema.
    val isNewDatabase = !databaseFile.exists() || databaseFile.length() == 0L
    val driver = JdbcSqliteDriver("jdbc:sqlite:${databaseFile.absolutePath}")
    // The full schema is created only for a new file, but the avatar-column check runs on every
    // open so older databases gain the column.
    if (isNewDatabase) ZalleVikDb.Schema.create(driver)
    ensureCharacterAvatarColumn(driver)
    return driver
}

fun createPlatformHttpClient(): HttpClient = HttpClient(CIO) {
    // Non-2xx responses come back as normal responses instead of throwing, so callers must check
    // the status.
    expectSuccess = false
    install(ContentNegotiation) {
        json(Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            isLenient = true
        })
    }
    install(HttpTimeout) {
        // Request and socket timeouts are 600 000 ms (ten minutes); connecting may take 12
        // seconds.
        requestTimeoutMillis = 600_000
        connectTimeoutMillis = 12_000
        socketTimeoutMillis = 600_000
    }
}

fun platformDeviceName(): String {
    val os = System.getProperty("os.name") ?: "Desktop"
    val host = runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("")
    // A failed or blank hostname lookup falls back to "ZalleVik " plus the OS name, or "Desktop"
    // when that is unset.
    return host.ifBlank { "ZalleVik $os" }
}

fun platformDefaultOllamaUrl(): String = "http://127.0.0.1:11434"

fun platformUpdateAssetName(): String {
    val os = (System.getProperty("os.name") ?: "").lowercase()
    // Any OS name containing "win", such as "Windows 11", picks the zip; every other OS gets the
    // jar.
    return if (os.contains("win")) "ZalleVik-windows-x64.zip" else "ZalleVik-universal.jar"
}

fun platformLocalIp(): String = runCatching {
    NetworkInterface.getNetworkInterfaces().asSequence()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.asSequence() }
        .mapNotNull { it as? Inet4Address }
        .firstOrNull { !it.isLoopbackAddress && it.isSiteLocalAddress }
        ?.hostAddress
}.getOrDefault(null) ?: "127.0.0.1"

// No-op on desktop.
@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
}

// Directed broadcast addresses of the LAN interfaces that are up.
fun platformBroadcastAddresses(): List<String> = runCatching {
    NetworkInterface.getNetworkInterfaces().asSequence()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.interfaceAddresses.asSequence() }
        .mapNotNull { it.broadcast?.hostAddress }
        .toList()
}.getOrDefault(emptyList())
