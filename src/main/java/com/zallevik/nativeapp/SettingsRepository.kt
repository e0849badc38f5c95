/*
 * Stores AppSettings as string key/value rows through the generated queries. load reads each known
 * key, parses it with a fallback for that field, then writes the merged result back through save.
 * save fills blank values and upserts every key inside one transaction.
 */
package com.zallevik.nativeapp

import com.zallevik.nativeapp.db.ZalleVikDb
import com.zallevik.nativeapp.db.ZalleVikQueries

class SettingsRepository(private val db: ZalleVikDb) {
    /**
     * Re-reads db.zalleVikQueries on each access instead of holding its own reference.
     */
    private val queries: ZalleVikQueries
        get() = db.zalleVikQueries

    fun load(): AppSettings {
        // Only keys that have a stored row go into the map, so a missing key reads as null below
        // and falls back to a default.
        val values = buildMap {
            listOf(
                "ollama_url",
                "model",
                "temperature",
                "top_p",
                "repeat_penalty",
                "num_ctx",
                "max_tokens",
                "device_name",
                "sync_key",
                "sync_port",
                "sync_enabled",
                "setup_complete",
                "font_scale",
                "high_contrast",
                "pinned_chats",
                "update_url",
                "auto_check_updates",
                "device_id",
                "lan_discovery_enabled",
            ).forEach { key ->
                queries.selectSetting(key).executeAsOneOrNull()?.let { put(key, it) }
            }
        }
        // Built on every load, so a fresh id and sync key are generated even when stored ones win;
        // only its fallback values are used.
        val defaults = AppSettings(deviceName = platformDeviceName(), deviceId = newId(), syncKey = generateSyncKey())
        // Bad numbers or booleans fall back instead of throwing, and toBooleanStrictOrNull accepts
        // only "true" or "false", so "TRUE" takes the default. For example, font_scale "2.0" is
        // clamped to 1.5, and pinned_chats "a, ,b" becomes [a, b].
        val settings = AppSettings(
            ollamaUrl = values["ollama_url"] ?: platformDefaultOllamaUrl(),
            chatModel = values["model"].orEmpty(),
            temperature = values["temperature"]?.toFloatOrNull() ?: defaults.temperature,
            topP = values["top_p"]?.toFloatOrNull() ?: defaults.topP,
            repeatPenalty = values["repeat_penalty"]?.toFloatOrNull() ?: defaults.repeatPenalty,
            contextLength = values["num_ctx"]?.toIntOrNull() ?: defaults.contextLength,
            maxTokens = values["max_tokens"]?.toIntOrNull() ?: defaults.maxTokens,
            deviceName = values["device_name"]?.ifBlank { null } ?: defaults.deviceName,
            deviceId = values["device_id"]?.ifBlank { null } ?: defaults.deviceId,
            syncKey = values["sync_key"]?.ifBlank { null } ?: defaults.syncKey,
            syncPort = values["sync_port"]?.toIntOrNull() ?: DEFAULT_SYNC_PORT,
            syncEnabled = values["sync_enabled"]?.toBooleanStrictOrNull() ?: true,
            setupComplete = values["setup_complete"]?.toBooleanStrictOrNull() ?: false,
            fontScale = values["font_scale"]?.toFloatOrNull()?.coerceIn(0.8f, 1.5f) ?: 1.0f,
            highContrast = values["high_contrast"]?.toBooleanStrictOrNull() ?: false,
            pinnedChats = values["pinned_chats"]?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() }.orEmpty(),
            updateUrl = values["update_url"]?.ifBlank { null } ?: "https://updates.example:3001/api/v1/repos/example-owner/zallevik/releases/latest",
            autoCheckUpdates = values["auto_check_updates"]?.toBooleanStrictOrNull() ?: true,
            lanDiscoveryEnabled = values["lan_discovery_enabled"]?.toBooleanStrictOrNull() ?: true,
        )
        // Writing back stores any defaults chosen here, so a new database keeps the same device id
        // and sync key on the next load.
        save(settings)
        return settings
    }

    fun save(settings: AppSettings) {
        // These keys must match load's list, because a key saved here but missing there is never
        // read back. Blank device name, sync key, update url and device id are replaced, and font
        // scale is clamped again because callers may pass any value.
        val values = mapOf(
            "ollama_url" to normalizeBaseUrl(settings.ollamaUrl),
            "model" to settings.chatModel.trim(),
            "temperature" to settings.temperature.toString(),
            "top_p" to settings.topP.toString(),
            "repeat_penalty" to settings.repeatPenalty.toString(),
            "num_ctx" to settings.contextLength.toString(),
            "max_tokens" to settings.maxTokens.toString(),
            "device_name" to settings.deviceName.ifBlank { platformDeviceName() },
            "sync_key" to settings.syncKey.ifBlank { generateSyncKey() },
            "sync_port" to settings.syncPort.toString(),
            "sync_enabled" to settings.syncEnabled.toString(),
            "setup_complete" to settings.setupComplete.toString(),
            "font_scale" to settings.fontScale.coerceIn(0.8f, 1.5f).toString(),
            "high_contrast" to settings.highContrast.toString(),
            "pinned_chats" to settings.pinnedChats.joinToString(","),
            "update_url" to settings.updateUrl.ifBlank {
                "https://updates.example:3001/api/v1/repos/example-owner/zallevik/releases/latest"
            },
            "auto_check_updates" to settings.autoCheckUpdates.toString(),
            "device_id" to settings.deviceId.ifBlank { newId() },
            "lan_discovery_enabled" to settings.lanDiscoveryEnabled.toString(),
        )
        // If any upsert throws, the transaction rolls back, so no key in this batch is updated.
        db.transaction {
            values.forEach { (key, value) -> queries.upsertSetting(key, value) }
        }
    }
}
