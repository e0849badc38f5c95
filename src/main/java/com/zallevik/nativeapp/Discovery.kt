package com.zallevik.nativeapp

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// LAN discovery over UDP: a probe is broadcast, every listener replies with
// an announce, and each side turns an announce into an ordinary [Peer].
// The announce names the LAN sync URL and carries a sync-key fingerprint.

/** Default UDP port for ZalleVik LAN discovery probes and announces. */
const val DEFAULT_DISCOVERY_PORT = 8098

const val DISCOVERY_PROBE = "zallevik.discover.v1"
const val DISCOVERY_ANNOUNCE = "zallevik.announce.v1"

private val discoveryJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    isLenient = true
}

/** Short fingerprint of the sync key: lets two devices confirm they hold the
 *  same key without ever putting the secret itself on the air. */
fun discoveryFingerprint(syncKey: String): String = sha256Hex(syncKey).take(16)

fun encodeDiscoveryPacket(packet: DiscoveryPacket): ByteArray =
    discoveryJson.encodeToString(packet).encodeToByteArray()

fun decodeDiscoveryPacket(text: String): DiscoveryPacket? =
    try {
        discoveryJson.decodeFromString<DiscoveryPacket>(text)
    } catch (e: Exception) {
        null
    }

/**
 * Turn a heard discovery announce into a saved [Peer]. Merges rather than
 * blindly upserting: a device keeps one peer no matter which address or
 * port it announced from, so a router reassigning a LAN IP (or a colliding
 * same-port URL held by a stale peer) can't duplicate or misroute syncs.
 * This mutates [repository].
 */
fun mergeDiscoveredPeer(
    repository: ZalleVikRepository,
    device: DiscoveredDevice,
): PeerMergeResult {
    val port = device.syncPort.takeIf { it in 1..65535 } ?: DEFAULT_SYNC_PORT
    val host = if (device.host.contains(':')) "[${device.host}]" else device.host
    val url = normalizePeerUrl("http://$host:$port")
    val name = device.deviceName.trim().ifBlank { device.host }
    val peers = repository.listPeers()
    val byId = peers.firstOrNull { it.id == device.deviceId }
    // A different device at the same sync URL means the old one moved IPs.
    val byUrl = peers.firstOrNull {
        it.id != device.deviceId && normalizePeerUrl(it.url) == url
    }
    if (byId != null) {
        // The stale peer at the new URL goes, so two peers never share one URL.
        byUrl?.let { repository.removePeer(it.id) }
        val updated = byId.copy(url = url, name = name)
        val changed = byUrl != null || updated.url != byId.url || updated.name != byId.name
        if (changed) {
            repository.savePeer(updated)
        }
        return PeerMergeResult(updated, false, changed)
    }
    if (byUrl != null) {
        // Replace the stale peer, keeping its sync cursor for a delta.
        repository.removePeer(byUrl.id)
        val peer = Peer(
            id = device.deviceId,
            url = url,
            name = name,
            lastSync = byUrl.lastSync,
        )
        repository.savePeer(peer)
        return PeerMergeResult(peer, true, true)
    }
    val peer = Peer(
        id = device.deviceId,
        url = url,
        name = name,
        lastSync = 0L,
    )
    repository.savePeer(peer)
    return PeerMergeResult(peer, true, true)
}
