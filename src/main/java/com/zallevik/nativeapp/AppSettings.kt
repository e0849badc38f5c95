/*
 * Every user setting the app keeps. SettingsRepository stores each field under its own key, and
 * the defaults here are the values a new database starts from.
 */
package com.zallevik.nativeapp

data class AppSettings(
    val ollamaUrl: String = platformDefaultOllamaUrl(),
    val chatModel: String = "",
    val temperature: Float = 0.8f,
    val topP: Float = 0.9f,
    val repeatPenalty: Float = 1.1f,
    val contextLength: Int = 4096,
    val maxTokens: Int = 512,
    val deviceName: String = "",
    val deviceId: String = "",
    val syncKey: String = "",
    val syncPort: Int = DEFAULT_SYNC_PORT,
    val syncEnabled: Boolean = true,
    val setupComplete: Boolean = false,
    val fontScale: Float = 1.0f,
    val highContrast: Boolean = false,
    val pinnedChats: List<String> = emptyList(),
    val updateUrl: String = DEFAULT_UPDATE_URL,
    val autoCheckUpdates: Boolean = true,
    val lanDiscoveryEnabled: Boolean = true,
)
