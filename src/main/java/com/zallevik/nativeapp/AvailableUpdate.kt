/*
 * A newer release found by the update check: version, notes, the asset to fetch and its SHA-256.
 */
package com.zallevik.nativeapp

data class AvailableUpdate(
    val version: String,
    val notes: String,
    val assetName: String,
    val assetUrl: String,
    val sha256: String,
)
