/*
 * Holds the app-wide Compose state and coordinates the background services behind it: the peer
 * sync server, periodic sync with saved peers, LAN discovery and the update checker. Construction
 * launches one coroutine that loads settings, reads chats, characters and peers, marks the state
 * ready, then starts the server, the auto-sync loop, the update loop and discovery in that order.
 * Each start method returns early while settings are still null. Every mutableStateOf property
 * except lastError has a private setter, so the UI observes changes but only these methods write
 * them. saveSettings persists settings and restarts the server or discovery when the fields they
 * depend on change.
 */
package com.zallevik.nativeapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppState(
    val repository: ZalleVikRepository,
    val settingsRepository: SettingsRepository,
    val ollama: OllamaClient,
    internal val httpClient: HttpClient,
    private val updateInstaller: UpdateInstaller,
    private val scope: CoroutineScope,
) {
    /**
     * A single SyncEngine builds outgoing bundles, merges incoming ones and is handed to the
     * server, so inbound and outbound syncs work on the same repository.
     */
    private val syncEngine = SyncEngine(repository)
    private val syncClient = SyncClient(httpClient)
    private val updateClient = UpdateClient(httpClient)
    /**
     * Null means no server is running; startSyncServer uses it to avoid starting twice, and
     * stopSyncServer and dispose reset it.
     */
    private var syncServer: PlatformSyncServer? = null
    /**
     * Each loop is launched only while its job field is null, so repeated start calls do not stack
     * loops.
     */
    private var autoSyncJob: Job? = null
    private var updateLoopJob: Job? = null
    /**
     * Set only after createLanDiscovery succeeds; restartDiscovery, stopDiscovery and
     * probeDiscovery branch on it.
     */
    private var lanDiscovery: LanDiscovery? = null

    /**
     * Null until the init coroutine loads it, and most methods below return early on null.
     */
    var settings by mutableStateOf<AppSettings?>(null)
        private set
    var chats by mutableStateOf<List<ChatSummary>>(emptyList())
        private set
    var characters by mutableStateOf<List<CharacterCard>>(emptyList())
        private set
    var peers by mutableStateOf<List<Peer>>(emptyList())
        private set
    var ready by mutableStateOf(false)
        private set
    var syncStatus by mutableStateOf(SyncStatus())
        private set
    var syncing by mutableStateOf(false)
        private set
    var models by mutableStateOf<List<String>>(emptyList())
        private set
    var modelsLoading by mutableStateOf(false)
        private set
    /**
     * Left publicly settable so the UI can clear it; peer, sync and model errors all write here.
     */
    var lastError by mutableStateOf<String?>(null)
    var availableUpdate by mutableStateOf<AvailableUpdate?>(null)
        private set
    var updateStatus by mutableStateOf<String?>(null)
        private set
    var updateError by mutableStateOf<String?>(null)
        private set
    var checkingUpdate by mutableStateOf(false)
        private set
    var installingUpdate by mutableStateOf(false)
        private set
    /**
     * Kept in 0..1 because installAvailableUpdate clamps each reported value.
     */
    var updateProgress by mutableStateOf(0f)
        private set
    var discoveredDevices by mutableStateOf<List<DiscoveredDevice>>(emptyList())
        private set
    var discoveryStatus by mutableStateOf("")
        private set

    /**
     * ready becomes true after the first refresh but before any service starts, so the lists can
     * appear even if the server later fails to bind.
     */
    init {
        scope.launch {
            settings = settingsRepository.load()
            refresh()
            ready = true
            startSyncServer()
            startAutoSync()
            startUpdateLoop()
            startDiscovery()
        }
    }

    /**
     * Reads all three lists synchronously on the caller's thread; every repository write in this
     * class is followed by a call to it.
     */
    fun refresh() {
        chats = repository.listChats()
        characters = repository.listCharacters()
        peers = repository.listPeers()
    }

    fun saveSettings(updated: AppSettings) {
        // Blank identity fields are filled on save, so the first save creates a device id and a
        // sync key. fontScale is clamped, so 2.0 becomes 1.5 and 0.5 becomes 0.8.
        val normalized = updated.copy(
            ollamaUrl = normalizeBaseUrl(updated.ollamaUrl),
            deviceName = updated.deviceName.ifBlank { platformDeviceName() },
            deviceId = updated.deviceId.ifBlank { newId() },
            syncKey = updated.syncKey.ifBlank { generateSyncKey() },
            fontScale = updated.fontScale.coerceIn(0.8f, 1.5f),
            updateUrl = updated.updateUrl.trim().ifBlank {
                "https://203.0.113.10:3001/api/v1/repos/example-user/zallevik/releases/latest"
            },
        )
        // Captured before the overwrite so the port, key and discovery comparisons below see the
        // old values.
        val previous = settings
        settingsRepository.save(normalized)
        settings = normalized
        // Changing the port with sync on (e.g. 8080 to 8081) stops and restarts the server. A null
        // syncServer after a failed start also retries, and a null previous always restarts.
        if (!normalized.syncEnabled) {
            stopSyncServer()
        } else if (syncServer == null || previous?.syncPort != normalized.syncPort) {
            stopSyncServer()
            startSyncServer()
        }
        // Discovery announces the key fingerprint, name and port, so any of them changing needs a restart.
        val discoveryChanged = previous == null ||
            previous.syncKey != normalized.syncKey ||
            previous.deviceName != normalized.deviceName ||
            previous.syncPort != normalized.syncPort ||
            previous.lanDiscoveryEnabled != normalized.lanDiscoveryEnabled ||
            previous.syncEnabled != normalized.syncEnabled
        if (discoveryChanged) {
            restartDiscovery()
        }
    }

    /**
     * Returns silently before settings load; if a server is already running it does nothing.
     */
    fun startSyncServer() {
        val current = settings ?: return
        if (!current.syncEnabled) {
            syncStatus = SyncStatus(status = "Sync server disabled")
            return
        }
        if (syncServer != null) return
        try {
            // The providers read settings on each use, so a changed key or name reaches the
            // running server without a restart. The field is assigned only after start returns, so
            // a throwing start leaves it null.
            syncServer = PlatformSyncServer(
                syncEngine = syncEngine,
                keyProvider = { settings?.syncKey.orEmpty() },
                deviceNameProvider = { settings?.deviceName ?: platformDeviceName() },
                port = current.syncPort,
            ).also(PlatformSyncServer::start)
            syncStatus = SyncStatus(
                running = true,
                status = "Listening on ${localSyncUrl()}",
            )
        } catch (error: Exception) {
            syncStatus = SyncStatus(
                running = false,
                error = true,
                status = "Sync server couldn't start on port ${current.syncPort}: ${error.message ?: "unknown error"}",
            )
        }
    }

    /**
     * Reports "stopped" even when no server was running.
     */
    fun stopSyncServer() {
        syncServer?.stop()
        syncServer = null
        syncStatus = SyncStatus(status = "Sync server stopped")
    }

    /**
     * Falls back to DEFAULT_SYNC_PORT while settings are still null.
     */
    fun localSyncUrl(): String {
        val ip = platformLocalIp()
        return "http://$ip:${settings?.syncPort ?: DEFAULT_SYNC_PORT}"
    }

    /**
     * The first check happens 60 seconds after start. It is skipped when there are no peers, sync
     * is off or a sync is already running, and runs silently so no "Add a peer" message appears.
     */
    fun startAutoSync() {
        if (autoSyncJob != null) return
        autoSyncJob = scope.launch {
            while (isActive) {
                delay(60_000)
                if (peers.isNotEmpty() && settings?.syncEnabled == true && !syncing) {
                    syncNow(silent = true)
                }
            }
        }
    }

    /**
     * syncing is set synchronously before the coroutine launches, so a second call made meanwhile
     * returns at the guard; silent only suppresses the empty-peer message.
     */
    fun syncNow(silent: Boolean = false) {
        if (syncing) return
        val current = settings ?: return
        if (peers.isEmpty()) {
            if (!silent) syncStatus = SyncStatus(error = true, status = "Add a peer first.")
            return
        }
        syncing = true
        syncStatus = SyncStatus(status = "Syncing…")
        scope.launch {
            var succeeded = 0
            val failures = mutableListOf<String>()
            try {
                // Each peer has its own try, so one failing peer does not stop the rest; the local
                // bundle is rebuilt for every peer, after any earlier merges.
                peers.forEach { peer ->
                    try {
                        val local = syncEngine.localBundle(current.deviceName)
                        val remote = syncClient.exchange(peer.url, current.syncKey, local)
                        syncEngine.merge(remote)
                        // A stored name is kept; only a blank one is replaced by the remote device
                        // name.
                        repository.savePeer(
                            peer.copy(
                                name = peer.name.ifBlank { remote.deviceName },
                                lastSync = nowMs(),
                            ),
                        )
                        succeeded++
                    } catch (error: Exception) {
                        failures += "${peer.url}: ${error.message ?: "sync failed"}"
                    }
                }
            } finally {
                // Runs even if the coroutine fails or is cancelled, so syncing is always cleared
                // and the lists reloaded.
                refresh()
                syncing = false
                // With 2 successes and 3 failures this gives "Synced with 2 peers · <first
                // failure> (+2 more)"; with neither it falls back to "No peers responded".
                val message = buildString {
                    if (succeeded > 0) append("Synced with $succeeded peer${if (succeeded == 1) "" else "s"}")
                    if (failures.isNotEmpty()) {
                        if (isNotEmpty()) append(" · ")
                        append(failures.first())
                        if (failures.size > 1) append(" (+${failures.size - 1} more)")
                    }
                }.ifBlank { "No peers responded" }
                // The error flag is set only when every attempt failed, and lastSyncAt keeps its
                // previous value unless at least one peer succeeded.
                syncStatus = SyncStatus(
                    running = syncServer != null,
                    status = message,
                    error = failures.isNotEmpty() && succeeded == 0,
                    lastSyncAt = if (succeeded > 0) nowMs() else syncStatus.lastSyncAt,
                )
                // Cleared to null when every peer succeeded.
                lastError = failures.firstOrNull()
            }
        }
    }

    /**
     * Duplicates are detected by comparing normalized URLs, so differently typed forms of the same
     * address are rejected; a successful add triggers a visible sync of all peers.
     */
    fun addPeer(urlValue: String, name: String = "") {
        val url = normalizePeerUrl(urlValue)
        if (url.isBlank()) {
            lastError = "Enter a peer URL."
            return
        }
        if (peers.any { normalizePeerUrl(it.url) == url }) {
            lastError = "That peer is already added."
            return
        }
        repository.savePeer(Peer(id = newId(), url = url, name = name.trim(), lastSync = 0L))
        refresh()
        lastError = null
        scope.launch { syncNow(silent = false) }
    }

    fun removePeer(peer: Peer) {
        repository.removePeer(peer.id)
        refresh()
    }

    /**
     * MutableSet.add returns false when the id is already present, which turns the call into a
     * removal. Routing through saveSettings persists the change, and pinned ids alone trigger no
     * server or discovery restart.
     */
    fun togglePinned(chatId: String) {
        val current = settings ?: return
        val updated = current.pinnedChats.toMutableSet().also { pinned ->
            if (!pinned.add(chatId)) pinned.remove(chatId)
        }
        saveSettings(current.copy(pinnedChats = updated.toList()))
    }

    fun isPinned(chatId: String): Boolean = settings?.pinnedChats?.contains(chatId) == true

    /**
     * When both switches are off, the "discovery is off" message wins. The announcement carries
     * discoveryFingerprint of the key, not the key itself.
     */
    fun startDiscovery() {
        val current = settings ?: return
        if (!current.lanDiscoveryEnabled || !current.syncEnabled) {
            discoveryStatus = if (!current.lanDiscoveryEnabled) {
                "Local network discovery is off"
            } else {
                "Peer sync is disabled"
            }
            return
        }
        if (lanDiscovery != null) return
        try {
            val discovery = createLanDiscovery(
                current.deviceId,
                current.deviceName,
                current.syncPort,
                discoveryFingerprint(current.syncKey),
            )
            lanDiscovery = discovery
            // Both callbacks relaunch on scope, so device handling and status writes happen in the
            // scope's context.
            discovery.start(
                { device -> scope.launch { handleDiscoveredDevice(device) } },
                { message -> scope.launch { discoveryStatus = message } },
            )
            discoveryStatus = "Scanning local network (UDP $DEFAULT_DISCOVERY_PORT)…"
        } catch (failure: Exception) {
            lanDiscovery = null
            discoveryStatus = failure.message ?: "LAN discovery unavailable"
        }
    }

    /**
     * Clears the field first, because startDiscovery is a no-op while one is set; previously found
     * devices are dropped too.
     */
    fun restartDiscovery() {
        lanDiscovery?.stop()
        lanDiscovery = null
        discoveredDevices = emptyList()
        startDiscovery()
    }

    fun stopDiscovery() {
        lanDiscovery?.stop()
        lanDiscovery = null
        discoveredDevices = emptyList()
    }

    /**
     * Without a running instance this tries a fresh start, which may just report that discovery or
     * sync is disabled.
     */
    fun probeDiscovery() {
        val discovery = lanDiscovery
        if (discovery == null) {
            startDiscovery()
        } else {
            discovery.probe()
            discoveryStatus = "Scanning local network (UDP $DEFAULT_DISCOVERY_PORT)…"
        }
    }

    /**
     * Ignores blank ids and this device's own announcement.
     */
    private fun handleDiscoveredDevice(device: DiscoveredDevice) {
        val current = settings ?: return
        if (device.deviceId.isBlank() || device.deviceId == current.deviceId) return
        val stamped = device.copy(lastSeen = nowMs())
        // Entries are keyed by deviceId, so a repeat announcement replaces the older entry with a
        // fresh lastSeen, and the list stays sorted by name.
        discoveredDevices = (discoveredDevices.filterNot { it.deviceId == stamped.deviceId } + stamped)
            .sortedBy { it.deviceName }
        // Only devices sharing our sync key are merged into the peer list.
        if (device.fingerprint != discoveryFingerprint(current.syncKey)) return
        // Only a real change to the stored peers causes a reload and a silent sync, so repeated
        // announcements from a known peer do not resync each time.
        val merged = mergeDiscoveredPeer(repository, stamped)
        if (merged.changed) {
            refresh()
            if (settings?.syncEnabled == true && !syncing) {
                syncNow(silent = true)
            }
        }
    }

    /**
     * The first check runs 5 seconds after start, then every UPDATE_CHECK_INTERVAL_MS.
     * checkForUpdates launches its own coroutine, so the loop does not wait for it.
     */
    fun startUpdateLoop() {
        if (updateLoopJob != null) return
        updateLoopJob = scope.launch {
            delay(5_000)
            while (isActive) {
                if (settings?.autoCheckUpdates == true && !installingUpdate) {
                    checkForUpdates(silent = true)
                }
                delay(UPDATE_CHECK_INTERVAL_MS)
            }
        }
    }

    /**
     * Silent mode hides progress and up-to-date messages, but failures still reach updateError.
     */
    fun checkForUpdates(silent: Boolean = false) {
        if (checkingUpdate || installingUpdate) return
        val current = settings ?: return
        checkingUpdate = true
        updateError = null
        if (!silent) updateStatus = "Checking for updates…"
        scope.launch {
            try {
                val release = updateClient.latest(current.updateUrl)
                if (isNewerVersion(release.tag_name, APP_VERSION)) {
                    val assetName = platformUpdateAssetName()
                    // An update is offered only if the release has the platform asset (matched
                    // case-insensitively), a SHA256SUMS.txt, and a checksum line for that exact
                    // asset name; any missing piece throws into the catch below.
                    val asset = release.assets.firstOrNull { it.name.equals(assetName, ignoreCase = true) }
                        ?: throw OllamaException("Release ${release.tag_name} is missing the $assetName asset.")
                    val checksumAsset = release.assets.firstOrNull { it.name.equals("SHA256SUMS.txt", ignoreCase = true) }
                        ?: throw OllamaException("Release ${release.tag_name} has no SHA256SUMS.txt yet. Try again later.")
                    val checksums = updateClient.checksums(checksumAsset.browser_download_url)
                    val sha256 = checksums[asset.name]
                        ?: throw OllamaException("Release ${release.tag_name} has no checksum for $assetName. Try again later.")
                    // A tag such as v1.4.2 is stored as 1.4.2, and the asset URL is resolved
                    // against the configured update URL.
                    availableUpdate = AvailableUpdate(
                        version = release.tag_name.removePrefix("v"),
                        notes = release.body.trim(),
                        assetName = asset.name,
                        assetUrl = absoluteUpdateUrl(asset.browser_download_url, current.updateUrl),
                        sha256 = sha256,
                    )
                    updateStatus = "Update ${release.tag_name} is available."
                } else {
                    // A release that is not newer clears any update offered earlier.
                    availableUpdate = null
                    if (!silent) updateStatus = "You're up to date on v$APP_VERSION."
                }
            } catch (failure: Exception) {
                updateError = failure.message ?: "Could not check for updates."
                if (!silent) updateStatus = null
            } finally {
                checkingUpdate = false
            }
        }
    }

    /**
     * Does nothing without a pending update or while a check or install is running.
     */
    fun installAvailableUpdate() {
        val update = availableUpdate ?: return
        if (installingUpdate || checkingUpdate) return
        installingUpdate = true
        updateProgress = 0f
        updateError = null
        updateStatus = "Downloading update ${update.version}…"
        scope.launch {
            try {
                val result = updateInstaller.install(update) { progress -> updateProgress = progress.coerceIn(0f, 1f) }
                // A result that is not ok is shown as an error instead of a status.
                if (result.ok) updateStatus = result.message else {
                    updateError = result.message
                    updateStatus = null
                }
            } catch (failure: Exception) {
                updateError = failure.message ?: "Update failed."
                updateStatus = null
            } finally {
                installingUpdate = false
            }
        }
    }

    /**
     * Only hides the offer; the next check can set it again.
     */
    fun dismissUpdate() {
        availableUpdate = null
    }

    /**
     * Runs on the IO dispatcher and hands this AppState to each file's normalization.
     */
    suspend fun prepareImportFiles(files: List<PickedTextFile>): List<PickedTextFile> =
        withContext(Dispatchers.IO) {
            files.map { file ->
                file.copy(text = file.normalizedImportText(this@AppState))
            }
        }

    /**
     * A failure empties the model list and stores the message in lastError.
     */
    fun refreshModels() {
        val current = settings ?: return
        modelsLoading = true
        scope.launch {
            try {
                models = ollama.listModels(current.ollamaUrl)
                lastError = null
            } catch (error: Exception) {
                models = emptyList()
                lastError = error.message
            } finally {
                modelsLoading = false
            }
        }
    }

    /**
     * Leaves models and lastError untouched, returning the outcome to the caller as a Result.
     */
    suspend fun fetchModels(url: String): Result<List<String>> = try {
        Result.success(ollama.listModels(url))
    } catch (error: Exception) {
        Result.failure(error)
    }

    /**
     * Stops the server directly rather than through stopSyncServer, so syncStatus keeps its last
     * value.
     */
    fun dispose() {
        autoSyncJob?.cancel()
        autoSyncJob = null
        updateLoopJob?.cancel()
        updateLoopJob = null
        stopDiscovery()
        syncServer?.stop()
        syncServer = null
    }
}
