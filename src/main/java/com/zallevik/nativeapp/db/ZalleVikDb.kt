/*
 * The database: hands out one ZalleVikQueries over the driver, groups writes in transactions, and
 * creates the tables that ZalleVikQueries reads and writes on a new file.
 */
package com.zallevik.nativeapp.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class ZalleVikDb(driver: SqlDriver) : TransacterImpl(driver) {
  val zalleVikQueries: ZalleVikQueries = ZalleVikQueries(driver)

  object Schema {
    fun create(driver: SqlDriver) {
      listOf(
        """
        |CREATE TABLE IF NOT EXISTS characters (
        |  id TEXT NOT NULL PRIMARY KEY,
        |  name TEXT NOT NULL,
        |  tagline TEXT NOT NULL DEFAULT '',
        |  description TEXT NOT NULL DEFAULT '',
        |  personality TEXT NOT NULL DEFAULT '',
        |  scenario TEXT NOT NULL DEFAULT '',
        |  first_message TEXT NOT NULL DEFAULT '',
        |  example_dialogue TEXT NOT NULL DEFAULT '',
        |  tags TEXT NOT NULL DEFAULT '',
        |  created_at INTEGER NOT NULL,
        |  updated_at INTEGER NOT NULL,
        |  deleted_at INTEGER NOT NULL DEFAULT 0,
        |  avatar TEXT NOT NULL DEFAULT ''
        |)
        """,
        """
        |CREATE TABLE IF NOT EXISTS chats (
        |  id TEXT NOT NULL PRIMARY KEY,
        |  character_id TEXT NOT NULL,
        |  title TEXT NOT NULL,
        |  memory TEXT NOT NULL DEFAULT '',
        |  created_at INTEGER NOT NULL,
        |  updated_at INTEGER NOT NULL,
        |  deleted_at INTEGER NOT NULL DEFAULT 0
        |)
        """,
        """
        |CREATE TABLE IF NOT EXISTS messages (
        |  id TEXT NOT NULL PRIMARY KEY,
        |  chat_id TEXT NOT NULL,
        |  role TEXT NOT NULL,
        |  variants TEXT NOT NULL,
        |  active INTEGER NOT NULL DEFAULT 0,
        |  created_at INTEGER NOT NULL,
        |  updated_at INTEGER NOT NULL,
        |  deleted_at INTEGER NOT NULL DEFAULT 0
        |)
        """,
        """
        |CREATE TABLE IF NOT EXISTS peers (
        |  id TEXT NOT NULL PRIMARY KEY,
        |  url TEXT NOT NULL,
        |  name TEXT NOT NULL,
        |  last_sync INTEGER NOT NULL DEFAULT 0
        |)
        """,
        "CREATE TABLE IF NOT EXISTS app_settings (key TEXT NOT NULL PRIMARY KEY, value TEXT NOT NULL)",
        "CREATE INDEX IF NOT EXISTS chats_character ON chats(character_id)",
        "CREATE INDEX IF NOT EXISTS messages_chat ON messages(chat_id, created_at)",
      ).forEach { driver.execute(null, it.trimMargin(), 0) }
    }
  }
}
