package com.zallevik.nativeapp

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class UpdateTest {
    private val jar = "new jar bytes".toByteArray()
    private var sums = ""
    private var assets = ""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        fun serve(path: String, body: () -> ByteArray) = createContext(path) { exchange ->
            val bytes = body()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        serve("/api/releases/latest") { """{"tag_name":"v0.3.0","body":" Faster ","assets":[$assets]}""".toByteArray() }
        serve("/files/SHA256SUMS.txt") { sums.toByteArray() }
        serve("/files/ZalleVik-universal.jar") { jar }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun versionsCompareByNumber() {
        assertTrue(isNewerVersion("v0.10.0", "0.9.9"))
        assertTrue(isNewerVersion("v1", "0.2.8"))
        assertFalse(isNewerVersion("0.2.8", "v0.2.8"))
        assertFalse(isNewerVersion("v0.2.7-beta", "0.2.8"))
        assertEquals("http://h/files/a.jar", absoluteUpdateUrl("/files/a.jar", "http://h/api/releases/latest"))
    }

    @Test
    fun checkFindsTheUpdateAndItsChecksumOrSaysWhatIsMissing() {
        TestApp(AppSettings(syncEnabled = false, updateUrl = "$base/api/releases/latest")).use { test ->
            val app = test.app
            assets = """{"name":"ZalleVik-universal.jar","browser_download_url":"/files/ZalleVik-universal.jar"}"""
            app.checkForUpdates()
            waitUntil { !app.checkingUpdate }
            assertEquals("Release v0.3.0 has no SHA256SUMS.txt yet. Try again later.", app.updateError)

            assets += """,{"name":"SHA256SUMS.txt","browser_download_url":"$base/files/SHA256SUMS.txt"}"""
            sums = "short  ZalleVik-universal.jar\n${"a".repeat(64)}  *ZalleVik-universal.jar\n"
            app.checkForUpdates()
            waitUntil { !app.checkingUpdate }
            assertNull(app.updateError)
            assertEquals(AvailableUpdate("0.3.0", "Faster", "ZalleVik-universal.jar", "$base/files/ZalleVik-universal.jar", "a".repeat(64)),
                app.availableUpdate)
            assertEquals("Update v0.3.0 is available.", app.updateStatus)
            app.dismissUpdate()
            assertNull(app.availableUpdate)
        }
    }

    @Test
    fun installRefusesADownloadWithAnotherChecksum() {
        val home = Files.createTempDirectory("zv-home").toFile()
        val current = File(home, "ZalleVik-universal.jar").apply { writeText("old") }
        val saved = listOf("java.class.path", "user.home").associateWith { System.getProperty(it) }
        System.setProperty("java.class.path", current.absolutePath)
        System.setProperty("user.home", home.absolutePath)
        try {
            val update = AvailableUpdate("0.3.0", "", "ZalleVik-universal.jar", "$base/files/ZalleVik-universal.jar", "b".repeat(64))
            val progress = mutableListOf<Float>()
            val result = runBlocking { DesktopUpdateInstaller().install(update) { progress += it } }
            assertEquals(UpdateInstallResult(false, "Update checksum did not match. Download discarded."), result)
            assertEquals(1f, progress.last())
            assertEquals("old", current.readText())
        } finally {
            saved.forEach { (key, value) -> System.setProperty(key, value) }
            home.deleteRecursively()
        }
    }
}
