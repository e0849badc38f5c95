/*
 * Shared helpers for clock time, secure-random hex IDs and sync keys, URL cleanup that adds a
 * scheme and the default sync port, and SHA-256 hex digests.
 */
package com.zallevik.nativeapp

import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.datetime.Clock

const val DEFAULT_SYNC_PORT: Int = 8099

/** Version de l'app. */
const val APP_VERSION: String = "0.2.8"

/** Endpoint API "latest release" du dépôt de mises à jour. */
const val DEFAULT_UPDATE_URL: String =
    "https://203.0.113.10:3001/api/v1/repos/example-owner/zallevik/releases/latest"

/** Fréquence de vérification des mises à jour (ms). */
const val UPDATE_CHECK_INTERVAL_MS: Long = 30L * 60L * 1000L

fun nowMs(): Long = Clock.System.now().toEpochMilliseconds()

private const val HEX = "0123456789abcdef"
private val secureRandom = SecureRandom().asKotlinRandom()

/**
 * Masking with 0xff makes each byte unsigned, so it yields two lowercase hex digits: byte -1
 * becomes 255, giving "ff", and the output is twice byteCount long.
 */
fun randomHex(byteCount: Int): String {
    val bytes = secureRandom.nextBytes(byteCount)
    val sb = StringBuilder(byteCount * 2)
    for (b in bytes) {
        val v = b.toInt() and 0xff
        sb.append(HEX[v ushr 4])
        sb.append(HEX[v and 0x0f])
    }
    return sb.toString()
}

/**
 * 16 bytes give 32 hex characters, while the sync key's 24 give 48.
 */
fun newId(): String = randomHex(16)
fun generateSyncKey(): String = randomHex(24)

fun normalizeBaseUrl(value: String): String {
    val cleaned = value.trim()
    if (cleaned.isEmpty()) return ""
    val withScheme = if (cleaned.startsWith("http://") || cleaned.startsWith("https://")) {
        cleaned
    } else {
        "http://$cleaned"
    }
    return withScheme.trimEnd('/')
}

fun normalizePeerUrl(value: String): String {
    val base = normalizeBaseUrl(value)
    if (base.isEmpty()) return ""
    // Ajoute le port de synchronisation par défaut si aucun port n'est précisé
    val afterScheme = base.removePrefix("http://").removePrefix("https://")
    return if (afterScheme.contains(':')) base else "$base:$DEFAULT_SYNC_PORT"
}

/**
 * Adding 0x100 forces three hex digits, and dropping the first keeps leading zeros: 0x0a gives
 * "10a", then "0a".
 */
fun sha256Hex(value: String): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(value.encodeToByteArray())
        .joinToString("") { ((it.toInt() and 0xff) + 0x100).toString(16).substring(1) }
