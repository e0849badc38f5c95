/*
 * Runs LAN discovery on one UDP socket that both sends and listens on the discovery port. start
 * binds the socket and launches a daemon thread. While running, that thread sends probes on a
 * schedule, answers other devices' probes with a prebuilt announce, and reports their announces
 * through onDevice. probe can send an extra probe from the caller's thread, so sendLock keeps
 * those sends from overlapping the loop's own sends. stop clears running and closes the socket,
 * which ends the loop.
 */
package com.zallevik.nativeapp

import java.util.concurrent.atomic.AtomicBoolean

/** JVM [LanDiscovery] over UDP datagrams on [port]. */
private class JvmLanDiscovery(
    private val deviceId: String,
    private val deviceName: String,
    private val syncPort: Int,
    private val fingerprint: String,
    private val port: Int,
) : LanDiscovery {
    /**
     * Blocks a second start, and is the loop's exit condition; it is checked again on failure so
     * errors after stop stay silent.
     */
    private val running = AtomicBoolean(false)
    /**
     * Serializes sends between the loop thread and probe callers on other threads.
     */
    private val sendLock = Any()
    /**
     * Both payloads are encoded once; the announce carries the sync port and key fingerprint, not
     * the key.
     */
    private val probeBytes = encodeDiscoveryPacket(
        DiscoveryPacket(DISCOVERY_PROBE, deviceId = deviceId),
    )
    private val announceBytes = encodeDiscoveryPacket(
        DiscoveryPacket(
            DISCOVERY_ANNOUNCE,
            deviceId = deviceId,
            deviceName = deviceName,
            port = syncPort,
            fingerprint = fingerprint,
            appVersion = APP_VERSION,
        ),
    )
    /**
     * Set only after a successful bind; probe does nothing while it is null.
     */
    private var socket: java.net.DatagramSocket? = null
    private var thread: Thread? = null

    override fun start(onDevice: (DiscoveredDevice) -> Unit, onError: (String) -> Unit) {
        if (!running.compareAndSet(false, true)) return
        // Inside the socket's apply below, `port` would be the socket's own remote port.
        val bindPort = port
        // An unbound socket lets reuseAddress take effect before bind; the 1s soTimeout wakes
        // receive so the probe schedule and running flag get rechecked.
        val created = try {
            java.net.DatagramSocket(null).apply {
                reuseAddress = true
                broadcast = true
                soTimeout = 1_000
                bind(java.net.InetSocketAddress(bindPort))
            }
        } catch (failure: Exception) {
            // Cleared so start can be retried after a bind failure.
            running.set(false)
            throw IllegalStateException("LAN discovery couldn't bind UDP $port: ${failure.message ?: "unknown error"}", failure)
        }
        socket = created
        thread = Thread {
            // 0 makes the first pass probe immediately.
            var nextProbe = 0L
            // Probe at once, again shortly after startup, then every 15s
            // to catch devices that join later.
            var extraProbeAt = System.currentTimeMillis() + 1_200
            // Datagrams longer than 4096 bytes are truncated to it.
            val buffer = ByteArray(4_096)
            while (running.get()) {
                val now = System.currentTimeMillis()
                // Example: started at t=0, it probes at 0 and sets nextProbe to 15000, then after
                // a receive timeout past 1200 the extra probe fires once and extraProbeAt becomes
                // -1.
                if (now >= nextProbe) {
                    sendProbe(created)
                    nextProbe = now + 15_000
                } else if (extraProbeAt > 0 && now >= extraProbeAt) {
                    sendProbe(created)
                    extraProbeAt = -1
                }
                try {
                    val packet = java.net.DatagramPacket(buffer, buffer.size)
                    created.receive(packet)
                    // Text that fails to decode becomes null and is skipped.
                    val decoded = decodeDiscoveryPacket(
                        String(packet.data, packet.offset, packet.length, Charsets.UTF_8),
                    ) ?: continue
                    // Drops packets without an id and this device's own broadcasts, which it hears
                    // because it listens on the port it sends to.
                    if (decoded.deviceId.isBlank() || decoded.deviceId == deviceId) continue
                    when (decoded.type) {
                        // A probe is answered with an announce sent straight back to the prober.
                        DISCOVERY_PROBE ->
                            synchronized(sendLock) {
                                // The reply goes unicast to the probe's source address and port.
                                created.send(
                                    java.net.DatagramPacket(
                                        announceBytes,
                                        announceBytes.size,
                                        packet.address,
                                        packet.port,
                                    ),
                                )
                            }
                        DISCOVERY_ANNOUNCE -> {
                            // The fingerprint is not compared here; it is passed on unchecked.
                            if (decoded.deviceName.isBlank() || decoded.port !in 1..65_535) continue
                            // The host is the sender address seen on the socket, not a value from
                            // the packet body.
                            val host = packet.address.hostAddress ?: continue
                            onDevice(
                                DiscoveredDevice(
                                    deviceId = decoded.deviceId,
                                    deviceName = decoded.deviceName,
                                    host = host,
                                    syncPort = decoded.port,
                                    fingerprint = decoded.fingerprint,
                                    appVersion = decoded.appVersion,
                                ),
                            )
                        }
                    }
                } catch (_: java.net.SocketTimeoutException) {
                } catch (failure: Exception) {
                    // After stop closes the socket, receive throws, but running is false by then,
                    // so nothing is reported.
                    if (running.get()) onError("LAN discovery: ${failure.message ?: "network error"}")
                }
            }
        }.apply {
            // A daemon thread does not keep the JVM alive.
            isDaemon = true
            name = "zallevik-lan-discovery"
            start()
        }
    }

    override fun probe() {
        // Does nothing before start or after stop.
        sendProbe(socket ?: return)
    }

    private fun sendProbe(current: java.net.DatagramSocket) {
        // The linked set keeps the limited broadcast first and drops duplicate platform addresses.
        val targets = linkedSetOf("255.255.255.255")
        targets.addAll(platformBroadcastAddresses())
        synchronized(sendLock) {
            targets.forEach { target ->
                try {
                    // Each target's failure is swallowed so one bad address doesn't stop the rest.
                    current.send(
                        java.net.DatagramPacket(
                            probeBytes,
                            probeBytes.size,
                            java.net.InetAddress.getByName(target),
                            port,
                        ),
                    )
                } catch (_: Exception) {
                }
            }
        }
    }

    override fun stop() {
        // running is cleared before close so the loop exits quietly; the thread is not joined.
        running.set(false)
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        socket = null
        thread = null
    }
}

/**
 * The only way to build the private JVM implementation, defaulting to the shared discovery port.
 */
fun createLanDiscovery(
    deviceId: String,
    deviceName: String,
    syncPort: Int,
    keyFingerprint: String,
    port: Int = DEFAULT_DISCOVERY_PORT,
): LanDiscovery = JvmLanDiscovery(deviceId, deviceName, syncPort, keyFingerprint, port)
