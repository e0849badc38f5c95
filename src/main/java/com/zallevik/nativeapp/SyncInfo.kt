/*
 * Serializable device description, with defaults for protocol and app version.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class SyncInfo(val protocol: Int = 1, val deviceName: String, val appVersion: String = APP_VERSION)
