/*
 * A device this one syncs with: its sync URL, a display name and when it was last synced.
 */
package com.zallevik.nativeapp

data class Peer(
    val id: String,
    val url: String,
    val name: String,
    val lastSync: Long = 0L,
)
