/*
 * Holds one peers row: id, sync URL, name and the last sync time.
 */
package com.zallevik.nativeapp.db

data class Peers (
  val id: String,
  val url: String,
  val name: String,
  val last_sync: Long
)
