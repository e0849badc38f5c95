/*
 * Holds one messages row: variants as a JSON list of strings and the active index as a Long.
 */
package com.zallevik.nativeapp.db

data class Messages (
  val id: String,
  val chat_id: String,
  val role: String,
  val variants: String,
  val active: Long,
  val created_at: Long,
  val updated_at: Long,
  val deleted_at: Long
)
