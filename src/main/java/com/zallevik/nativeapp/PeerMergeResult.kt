/*
 * The peer a discovery announce was merged into, and whether it was new or changed.
 */
package com.zallevik.nativeapp

data class PeerMergeResult(
    val peer: Peer,
    val added: Boolean,
    val changed: Boolean,
)
