/*
 * Holds one chat's fields, including title and memory, together with the name, tagline and avatar
 * of the character its character_id points to.
 */
package com.zallevik.nativeapp.db

data class SelectChats (
  val id: String,
  val character_id: String,
  val title: String,
  val memory: String,
  val created_at: Long,
  val updated_at: Long,
  val deleted_at: Long,
  val character_name: String,
  val character_tagline: String,
  val character_avatar: String
)
