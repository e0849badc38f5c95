/*
 * What the sync panel shows: whether the server runs, a status line, whether that line is an
 * error, and when the last successful sync ended.
 */
package com.zallevik.nativeapp

data class SyncStatus(
    val running: Boolean = false,
    val status: String = "",
    val error: Boolean = false,
    val lastSyncAt: Long = 0L,
)
