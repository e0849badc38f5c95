/*
 * One UDP discovery datagram: a probe carries its type and device id, an announce adds the
 * device name, sync port, key fingerprint and app version.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class DiscoveryPacket(
    val type: String,
    val deviceId: String = "",
    val deviceName: String = "",
    val port: Int = 0,
    val fingerprint: String = "",
    val appVersion: String = "",
)
