/*
 * A device heard announcing itself on the LAN, with the address it was heard from.
 */
package com.zallevik.nativeapp

data class DiscoveredDevice(
    val deviceId: String,
    val deviceName: String,
    val host: String,
    val syncPort: Int,
    val fingerprint: String = "",
    val appVersion: String = "",
    val lastSeen: Long = 0L,
)
