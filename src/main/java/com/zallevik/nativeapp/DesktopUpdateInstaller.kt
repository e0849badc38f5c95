/*
 * Downloads a released build, checks its SHA-256 and hands the file swap to a script that runs
 * after this JVM has exited, then ends the process. install picks the Windows or Unix path and
 * turns any exception into a failed UpdateInstallResult. Both paths get a fresh folder from
 * updateRoot, fetch and hash the bytes with download, and call verify before writing any script;
 * Windows also unzips into a stage folder. If the running copy does not look self-contained,
 * openDownload sends the user to the asset URL instead. A successful path never returns, because
 * it exits with code 0.
 */
package com.zallevik.nativeapp

import java.awt.Desktop
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class DesktopUpdateInstaller : UpdateInstaller {
    override suspend fun install(
        update: AvailableUpdate,
        onProgress: (Float) -> Unit,
    ): UpdateInstallResult = withContext(Dispatchers.IO) {
        // Failures from error() are IllegalStateExceptions, so they end up here and their message
        // becomes the failure text.
        try {
            val os = System.getProperty("os.name").orEmpty().lowercase(Locale.ROOT)
            // Matched as a substring, so "windows 11" takes the Windows path; any other value,
            // including an empty one, takes the Unix path.
            if ("win" in os) installWindows(update, onProgress) else installUnix(update, onProgress)
        } catch (failure: Exception) {
            UpdateInstallResult(false, failure.message ?: "Update failed.")
        }
    }

    private suspend fun installWindows(
        update: AvailableUpdate,
        onProgress: (Float) -> Unit,
    ): UpdateInstallResult {
        // The install root is taken to be the parent of java.home. Only when that folder holds
        // ZalleVik.exe and an app directory is the update applied in place.
        val appRoot = File(System.getProperty("java.home").orEmpty()).parentFile
        val launcher = File(appRoot, "ZalleVik.exe")
        if (!launcher.isFile || !File(appRoot, "app").isDirectory) {
            return openDownload(update.assetUrl)
        }
        val workDir = updateRoot(update.version)
        val archive = File(workDir, update.assetName)
        val sha256 = download(update.assetUrl, archive, onProgress)
        // verify throws on a mismatch, so nothing is unzipped and no script is written.
        verify(sha256, update.sha256)
        val staged = File(workDir, "stage").also { it.deleteRecursively() }
        unzip(archive, staged)
        // If the archive wraps everything in a top-level ZalleVik folder, that folder becomes the
        // new app root; otherwise the stage folder itself does.
        val source = File(staged, "ZalleVik").takeIf { it.isDirectory } ?: staged
        val script = File(workDir, "apply-update.ps1")
        // The pid is written into the script so that it waits for exactly this process to end.
        val pid = ProcessHandle.current().pid()
        // Waits for this process to exit, swaps the app folder and rolls back if the new build does not start.
        script.writeText(
            """
            ${'$'}ErrorActionPreference = 'Stop'
            while (Get-Process -Id $pid -ErrorAction SilentlyContinue) {
                Start-Sleep -Milliseconds 500
            }
            Start-Sleep -Milliseconds 500
            ${'$'}deadline = (Get-Date).AddSeconds(15)
            while ((Get-Process -Name ZalleVik -ErrorAction SilentlyContinue) -and ((Get-Date) -lt ${'$'}deadline)) {
                Start-Sleep -Milliseconds 500
            }
            Start-Sleep -Milliseconds 500
            Remove-Item Env:ZALLEVIK_AUTO_INSTALL_UPDATE -ErrorAction SilentlyContinue
            ${'$'}backup = ${psQuote(appRoot.absolutePath + ".old")}
            Remove-Item -LiteralPath ${'$'}backup -Recurse -Force -ErrorAction SilentlyContinue
            try {
                Move-Item -LiteralPath ${psQuote(appRoot.absolutePath)} -Destination ${'$'}backup -Force
                Move-Item -LiteralPath ${psQuote(source.absolutePath)} -Destination ${psQuote(appRoot.absolutePath)} -Force
                Start-Process -FilePath ${psQuote(launcher.absolutePath)}
                Start-Sleep -Seconds 8
                if (-not (Get-Process -Name ZalleVik -ErrorAction SilentlyContinue)) {
                    throw 'The updated app did not start.'
                }
                Remove-Item -LiteralPath ${'$'}backup -Recurse -Force -ErrorAction SilentlyContinue
            } catch {
                if ((Test-Path -LiteralPath ${'$'}backup) -and (Test-Path -LiteralPath ${psQuote(appRoot.absolutePath)})) {
                    Remove-Item -LiteralPath ${psQuote(appRoot.absolutePath)} -Recurse -Force -ErrorAction SilentlyContinue
                }
                if (Test-Path -LiteralPath ${'$'}backup) {
                    Move-Item -LiteralPath ${'$'}backup -Destination ${psQuote(appRoot.absolutePath)} -Force
                    Start-Process -FilePath ${psQuote(launcher.absolutePath)}
                }
            }
            Remove-Item -LiteralPath ${psQuote(workDir.absolutePath)} -Recurse -Force -ErrorAction SilentlyContinue
            """.trimIndent(),
            Charsets.UTF_8,
        )
        // The script must be running before exit. If launching fails, this throws, install returns
        // a failure, and the app keeps running.
        launchDetachedUpdater(script)
        // The script polls until this pid is gone, so the order must be launch, short pause, then
        // exit.
        delay(1_200)
        exitProcess(0)
    }

    /**
     * Starts the update script through a PowerShell one-liner and throws unless
     * Win32_Process.Create reports success within 15 seconds.
     */
    private fun launchDetachedUpdater(script: File) {
        val command = "powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass " +
            "-WindowStyle Hidden -File \"${script.absolutePath}\""
        // The update script is started through WMI (Win32_Process.Create) so it is not a child of this process.
        val launcher = """
            ${'$'}result = Invoke-CimMethod -ClassName Win32_Process -MethodName Create -Arguments @{
                CommandLine = ${psQuote(command)}
            }
            exit ${'$'}result.ReturnValue
        """.trimIndent()
        // -EncodedCommand expects Base64 of UTF-16LE text, so the nested command line needs no
        // further quoting.
        val encoded = Base64.getEncoder().encodeToString(launcher.toByteArray(Charsets.UTF_16LE))
        val process = ProcessBuilder(
            listOf(
                "powershell.exe",
                "-NoProfile",
                "-NonInteractive",
                "-ExecutionPolicy",
                "Bypass",
                "-EncodedCommand",
                encoded,
            ),
        ).redirectErrorStream(true).start()
        // The wait is bounded. On a timeout the helper is killed and an error is thrown.
        if (!process.waitFor(15, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            error("The updater did not start in time.")
        }
        // stderr is merged into stdout, so this text includes any PowerShell error shown in the
        // message below.
        val output = process.inputStream.bufferedReader().readText().trim()
        // The exit code is the ReturnValue of Win32_Process.Create, and 0 means the process was
        // created.
        if (process.exitValue() != 0) {
            error("The updater could not be launched" + if (output.isBlank()) "." else ": $output")
        }
    }

    private suspend fun installUnix(
        update: AvailableUpdate,
        onProgress: (Float) -> Unit,
    ): UpdateInstallResult {
        // Takes the first classpath entry that is an existing .jar file with ZalleVik in its name.
        // Running from a classes folder finds none, so the user gets the download page.
        val currentJar = System.getProperty("java.class.path")
            .orEmpty()
            .split(File.pathSeparator)
            .map(::File)
            .firstOrNull { it.isFile && it.name.endsWith(".jar") && it.name.contains("ZalleVik") }
            ?: return openDownload(update.assetUrl)
        // A jar that cannot be written, or one under /usr/, is left alone and nothing is
        // downloaded.
        if (!currentJar.canWrite() || currentJar.absolutePath.startsWith("/usr/")) {
            return UpdateInstallResult(
                false,
                "This copy is managed by the system package manager. Update it with pacman or replace the jar manually.",
            )
        }
        val workDir = updateRoot(update.version)
        val downloaded = File(workDir, update.assetName)
        val sha256 = download(update.assetUrl, downloaded, onProgress)
        verify(sha256, update.sha256)
        val script = File(workDir, "apply-update.sh")
        // The jar is relaunched with the same runtime that is running now.
        val java = File(System.getProperty("java.home").orEmpty(), "bin/java")
        val pid = ProcessHandle.current().pid()
        // Waits for this process to exit, replaces the jar and relaunches it.
        script.writeText(
            """
            #!/bin/sh
            while kill -0 $pid 2>/dev/null; do sleep 1; done
            sleep 1
            cp ${shQuote(downloaded.absolutePath)} ${shQuote(currentJar.absolutePath)}
            chmod +x ${shQuote(currentJar.absolutePath)}
            nohup ${shQuote(java.absolutePath)} -jar ${shQuote(currentJar.absolutePath)} >/tmp/zallevik-update.log 2>&1 &
            rm -rf ${shQuote(workDir.absolutePath)}
            """.trimIndent(),
            Charsets.UTF_8,
        )
        script.setExecutable(true)
        // The script is not awaited. It loops on kill -0 until this pid has exited and then copies
        // the jar.
        ProcessBuilder("/bin/sh", script.absolutePath).start()
        delay(900)
        exitProcess(0)
    }

    /**
     * A version of "1.4.2" maps to ~/.zallevik-native/updates/1.4.2, and a blank version maps to
     * "latest". The folder is wiped and recreated on each call, so files from an earlier attempt
     * never remain.
     */
    private fun updateRoot(version: String): File = File(
        System.getProperty("user.home") ?: ".",
        ".zallevik-native/updates/${version.ifBlank { "latest" }}",
    ).also {
        it.deleteRecursively()
        it.mkdirs()
    }

    private fun download(url: String, target: File, onProgress: (Float) -> Unit): String {
        target.parentFile?.mkdirs()
        // The connect timeout is 15 seconds, and the read timeout is 10 minutes between reads.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 600_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "ZalleVik-Updater/$APP_VERSION")
        }
        // Reading responseCode sends the request. A non-2xx status throws before the target file
        // is opened.
        val code = connection.responseCode
        if (code !in 200..299) error("Update download failed: HTTP $code.")
        // This is -1 when the server sends no length. In that case only the final 1f progress
        // value is reported.
        val total = connection.contentLengthLong
        val digest = MessageDigest.getInstance("SHA-256")
        var copied = 0L
        connection.inputStream.use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(65_536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    // The hash is taken over the same bytes that are written, so the file is never
                    // read back.
                    digest.update(buffer, 0, read)
                    copied += read
                    // Progress is capped at 0.99 so that 1.0 appears only after the stream is
                    // done; for example, 3 MB of 4 MB reports 0.75.
                    if (total > 0) onProgress((copied.toFloat() / total).coerceIn(0f, 0.99f))
                }
            }
        }
        onProgress(1f)
        // Produces lowercase hex with two digits per byte (0x0a becomes "0a"), giving 64
        // characters in all.
        return digest.digest().joinToString("") { byte -> (byte.toInt() and 0xff).toString(16).padStart(2, '0') }
    }

    private fun verify(actual: String, expected: String?) {
        // The comparison ignores case, so an uppercase expected hash still matches this lowercase
        // hex.
        if (!expected.isNullOrBlank() && !actual.equals(expected, ignoreCase = true)) {
            error("Update checksum did not match. Download discarded.")
        }
    }

    private fun unzip(archive: File, destination: File) {
        destination.deleteRecursively()
        destination.mkdirs()
        // The trailing separator stops a sibling folder such as "stage2" from passing the prefix
        // test.
        val canonical = destination.canonicalPath + File.separator
        ZipInputStream(archive.inputStream().buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val output = File(destination, entry.name)
                // An entry like "../x" resolves outside the destination and is rejected. An entry
                // that resolves to the destination itself is allowed.
                if (!output.canonicalPath.startsWith(canonical) &&
                    output.canonicalPath != destination.canonicalPath
                ) error("Update archive contains an unsafe path.")
                if (entry.isDirectory) output.mkdirs()
                else {
                    output.parentFile?.mkdirs()
                    // copyTo reads only until the end of the current entry.
                    output.outputStream().use(zip::copyTo)
                }
                zip.closeEntry()
            }
        }
    }

    /**
     * The result is always a failure whose message says whether the browser was opened, the URL is
     * shown, or opening it failed.
     */
    private fun openDownload(url: String): UpdateInstallResult = try {
        if (Desktop.isDesktopSupported()) {
            Desktop.getDesktop().browse(URI(url))
            UpdateInstallResult(
                false,
                "Automatic install isn't available for this copy. The download page was opened.",
            )
        } else UpdateInstallResult(false, "Download the update manually: $url")
    } catch (failure: Exception) {
        UpdateInstallResult(false, "Could not open the download page: ${failure.message}")
    }

    /**
     * PowerShell single-quoted strings escape a quote by doubling it, so O'Neil becomes 'O''Neil'.
     */
    private fun psQuote(value: String): String = "'" + value.replace("'", "''") + "'"
    /**
     * The value closes the quote, adds an escaped quote and reopens, so a'b becomes 'a'\''b'.
     */
    private fun shQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"
}
