/*
 * Holds one character record as immutable values: free-text profile fields, tags in a single
 * string, creation, update and deletion times as Longs, and an avatar string.
 */
package com.zallevik.nativeapp.db

data class Characters (
  val id: String,
  val name: String,
  val tagline: String,
  val description: String,
  val personality: String,
  val scenario: String,
  val first_message: String,
  val example_dialogue: String,
  val tags: String,
  val created_at: Long,
  val updated_at: Long,
  val deleted_at: Long,
  val avatar: String
)
