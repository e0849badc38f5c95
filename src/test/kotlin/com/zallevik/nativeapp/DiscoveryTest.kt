package com.zallevik.nativeapp

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DiscoveryTest {
    @Test
    fun packetsRoundTripAndFingerprintsHideTheKey() {
        val packet = DiscoveryPacket(DISCOVERY_ANNOUNCE, "id", "Phone", 18112, discoveryFingerprint("secret"), "1.0")
        assertEquals(packet, decodeDiscoveryPacket(encodeDiscoveryPacket(packet).decodeToString()))
        assertEquals(DiscoveryPacket(DISCOVERY_PROBE, "x"), decodeDiscoveryPacket("""{"type":"zallevik.discover.v1","deviceId":"x","extra":1}"""))
        assertNull(decodeDiscoveryPacket("hello"))
        assertEquals(sha256Hex("secret").take(16), packet.fingerprint)
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", sha256Hex("abc"))
    }

    @Test
    fun announcesMergeIntoOnePeerPerDevice() {
        val repository = ZalleVikRepository(memoryDb())
        val first = mergeDiscoveredPeer(repository, DiscoveredDevice("phone", " ", "192.168.1.50", 0, "fp"))
        assertTrue(first.added)
        assertEquals(Peer("phone", "http://192.168.1.50:8099", "192.168.1.50", 0), first.peer)
        val moved = mergeDiscoveredPeer(repository, DiscoveredDevice("phone", "Phone", "192.168.1.77", 8099, "fp"))
        assertTrue(!moved.added && moved.changed)
        assertFalse(mergeDiscoveredPeer(repository, DiscoveredDevice("phone", "Phone", "192.168.1.77", 8099, "fp")).changed)

        repository.savePeer(repository.getPeer("phone")!!.copy(lastSync = 42))
        val replaced = mergeDiscoveredPeer(repository, DiscoveredDevice("tablet", "Tablet", "192.168.1.77", 8099, "fp"))
        assertEquals(listOf(Peer("tablet", "http://192.168.1.77:8099", "Tablet", 42)), repository.listPeers())
        assertTrue(replaced.added)
        val v6 = mergeDiscoveredPeer(repository, DiscoveredDevice("v6", "V6", "fe80::1", 9000, "fp"))
        assertEquals("http://[fe80::1]:9000", v6.peer.url)
        // A known device moving onto a stale peer's URL takes that URL over.
        mergeDiscoveredPeer(repository, DiscoveredDevice("tablet", "Tablet", "fe80::1", 9000, "fp"))
        assertEquals(listOf(Peer("tablet", "http://[fe80::1]:9000", "Tablet", 42)), repository.listPeers())
    }

    @Test
    fun socketReportsAnnouncesAndAnswersProbes() = runBlocking {
        val port = freePort()
        val discovery = createLanDiscovery("self", "Desk", 18111, "fp-self", port)
        val found = CompletableDeferred<DiscoveredDevice>()
        val errors = mutableListOf<String>()
        discovery.start({ found.complete(it) }, { synchronized(errors) { errors += it } })
        DatagramSocket().use { raw ->
            raw.soTimeout = 3_000
            val local = InetAddress.getByName("127.0.0.1")
            fun send(packet: DiscoveryPacket) = encodeDiscoveryPacket(packet).let { raw.send(DatagramPacket(it, it.size, local, port)) }
            send(DiscoveryPacket(DISCOVERY_ANNOUNCE, "self", "Echo", 1))
            send(DiscoveryPacket(DISCOVERY_ANNOUNCE, "phone", "", 18112))
            send(DiscoveryPacket(DISCOVERY_ANNOUNCE, "phone", "Phone", 18112, "fp", "2.0"))
            assertEquals(DiscoveredDevice("phone", "Phone", "127.0.0.1", 18112, "fp", "2.0"), withTimeout(4_000) { found.await() })
            send(DiscoveryPacket(DISCOVERY_PROBE, "phone"))
            val buffer = ByteArray(2048)
            val reply = DatagramPacket(buffer, buffer.size).also { raw.receive(it) }
            assertEquals(DiscoveryPacket(DISCOVERY_ANNOUNCE, "self", "Desk", 18111, "fp-self", "0.2.8"),
                decodeDiscoveryPacket(String(reply.data, 0, reply.length)))
        }
        discovery.stop()
        assertEquals(emptyList(), errors)
    }
}
