/*
 * Downloads and applies an available update, reporting download progress from 0 to 1.
 */
package com.zallevik.nativeapp

interface UpdateInstaller {
    suspend fun install(update: AvailableUpdate, onProgress: (Float) -> Unit): UpdateInstallResult
}
