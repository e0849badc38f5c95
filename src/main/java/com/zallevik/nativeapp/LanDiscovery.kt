/*
 * LAN discovery service: start listens and reports announcing devices, probe asks the network
 * again, stop closes the socket.
 */
package com.zallevik.nativeapp

interface LanDiscovery {
    fun start(onDevice: (DiscoveredDevice) -> Unit, onError: (String) -> Unit)
    fun probe()
    fun stop()
}
