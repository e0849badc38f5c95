/*
 * Gives typed read and write access, through a SQLDelight driver, to tables of characters, chats,
 * messages, peers and key/value settings. Most reads come in pairs: a generic form takes a mapper
 * that receives each column read from the cursor by position, and an overload passes that mapper a
 * row-class constructor. Reads return Query objects that run only when executed and listen on the
 * tables they read. Every write runs one bound statement and then calls notifyQueries with the
 * table it changed, so live queries on that table run again. Characters, chats and messages are
 * deleted softly by setting deleted_at, and the filtered selects keep only rows where deleted_at
 * is 0; peers are deleted outright.
 */
package com.zallevik.nativeapp.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits from TransacterImpl, so callers can group several writes in transaction { }. Soft
 * deletes do not cascade: removing a character and its chats and messages takes separate calls to
 * deleteCharacterById, deleteChatsForCharacter and deleteMessagesForChat.
 */
@Suppress("UNCHECKED_CAST")
class ZalleVikQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * Returns characters whose deleted_at is 0, with the most recently updated first, and re-runs
   * when "characters" is notified. The mapper gets columns 0 to 12 in SELECT order, strings and
   * longs by position. Each value is forced with !!, so a NULL in any column throws
   * NullPointerException while rows are mapped rather than reaching the mapper.
   */
  public fun <T : Any> selectCharacters(mapper: (
    id: String,
    name: String,
    tagline: String,
    description: String,
    personality: String,
    scenario: String,
    first_message: String,
    example_dialogue: String,
    tags: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
    avatar: String,
  ) -> T): Query<T> = Query(-530_803_437, arrayOf("characters"), driver, "ZalleVik.sq",
      "selectCharacters", """
      |SELECT characters.id, characters.name, characters.tagline, characters.description, characters.personality, characters.scenario, characters.first_message, characters.example_dialogue, characters.tags, characters.created_at, characters.updated_at, characters.deleted_at, characters.avatar FROM characters WHERE deleted_at = 0 ORDER BY updated_at DESC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12)!!
    )
  }

  /**
   * Arguments go to Characters by position, so they must keep the mapper's column order. Swapping
   * two String fields would still compile and would silently mix up the data.
   */
  public fun selectCharacters(): Query<Characters> = selectCharacters { id, name, tagline,
      description, personality, scenario, first_message, example_dialogue, tags, created_at,
      updated_at, deleted_at, avatar ->
    Characters(
      id,
      name,
      tagline,
      description,
      personality,
      scenario,
      first_message,
      example_dialogue,
      tags,
      created_at,
      updated_at,
      deleted_at,
      avatar
    )
  }

  /**
   * Has no WHERE and no ORDER BY, so soft-deleted characters are included and rows come back in
   * whatever order SQLite returns them.
   */
  public fun <T : Any> selectAllCharacters(mapper: (
    id: String,
    name: String,
    tagline: String,
    description: String,
    personality: String,
    scenario: String,
    first_message: String,
    example_dialogue: String,
    tags: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
    avatar: String,
  ) -> T): Query<T> = Query(-794_045_534, arrayOf("characters"), driver, "ZalleVik.sq",
      "selectAllCharacters", """
  |SELECT characters.id, characters.name, characters.tagline, characters.description, characters.personality, characters.scenario, characters.first_message, characters.example_dialogue, characters.tags, characters.created_at, characters.updated_at, characters.deleted_at, characters.avatar FROM characters
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12)!!
    )
  }

  public fun selectAllCharacters(): Query<Characters> = selectAllCharacters { id, name, tagline,
      description, personality, scenario, first_message, example_dialogue, tags, created_at,
      updated_at, deleted_at, avatar ->
    Characters(
      id,
      name,
      tagline,
      description,
      personality,
      scenario,
      first_message,
      example_dialogue,
      tags,
      created_at,
      updated_at,
      deleted_at,
      avatar
    )
  }

  /**
   * Matches only on id and does not filter deleted_at, so a soft-deleted character is still
   * returned and the caller must check deleted_at. An unknown id gives an empty result. The id is
   * stored in SelectCharacterByIdQuery and bound again on each execution.
   */
  public fun <T : Any> selectCharacterById(id: String, mapper: (
    id: String,
    name: String,
    tagline: String,
    description: String,
    personality: String,
    scenario: String,
    first_message: String,
    example_dialogue: String,
    tags: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
    avatar: String,
  ) -> T): Query<T> = SelectCharacterByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12)!!
    )
  }

  public fun selectCharacterById(id: String): Query<Characters> = selectCharacterById(id) { id_,
      name, tagline, description, personality, scenario, first_message, example_dialogue, tags,
      created_at, updated_at, deleted_at, avatar ->
    Characters(
      id_,
      name,
      tagline,
      description,
      personality,
      scenario,
      first_message,
      example_dialogue,
      tags,
      created_at,
      updated_at,
      deleted_at,
      avatar
    )
  }

  /**
   * Inner-joins each chat to its character, so a chat is listed only when both rows have
   * deleted_at 0. For example, a chat with deleted_at 0 whose character has deleted_at 5 is
   * hidden, and so is a chat whose character row is missing. It listens on both "chats" and
   * "characters", so a character edit also re-runs it.
   */
  public fun <T : Any> selectChats(mapper: (
    id: String,
    character_id: String,
    title: String,
    memory: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
    character_name: String,
    character_tagline: String,
    character_avatar: String,
  ) -> T): Query<T> = Query(1_510_156_242, arrayOf("chats", "characters"), driver, "ZalleVik.sq",
      "selectChats", """
      |SELECT c.id, c.character_id, c.title, c.memory, c.created_at, c.updated_at, c.deleted_at,
      |       ch.name AS character_name, ch.tagline AS character_tagline, ch.avatar AS character_avatar
      |FROM chats c
      |JOIN characters ch ON ch.id = c.character_id
      |WHERE c.deleted_at = 0 AND ch.deleted_at = 0
      |ORDER BY c.updated_at DESC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * SelectChats holds the seven chat columns plus the character's name, tagline and avatar, which
   * the SQL aliases.
   */
  public fun selectChats(): Query<SelectChats> = selectChats { id, character_id, title, memory,
      created_at, updated_at, deleted_at, character_name, character_tagline, character_avatar ->
    SelectChats(
      id,
      character_id,
      title,
      memory,
      created_at,
      updated_at,
      deleted_at,
      character_name,
      character_tagline,
      character_avatar
    )
  }

  /**
   * Returns chats of one character with deleted_at 0, newest updated_at first. It listens only on
   * "chats", so a soft-deleted character's chats keep appearing here until deleteChatsForCharacter
   * marks them.
   */
  public fun <T : Any> selectChatsForCharacter(character_id: String, mapper: (
    id: String,
    character_id: String,
    title: String,
    memory: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> = SelectChatsForCharacterQuery(character_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun selectChatsForCharacter(character_id: String): Query<Chats> =
      selectChatsForCharacter(character_id) { id, character_id_, title, memory, created_at,
      updated_at, deleted_at ->
    Chats(
      id,
      character_id_,
      title,
      memory,
      created_at,
      updated_at,
      deleted_at
    )
  }

  /**
   * Does not filter deleted_at, so it also returns soft-deleted chats. An unknown id gives no row.
   */
  public fun <T : Any> selectChatById(id: String, mapper: (
    id: String,
    character_id: String,
    title: String,
    memory: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> = SelectChatByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun selectChatById(id: String): Query<Chats> = selectChatById(id) { id_, character_id,
      title, memory, created_at, updated_at, deleted_at ->
    Chats(
      id_,
      character_id,
      title,
      memory,
      created_at,
      updated_at,
      deleted_at
    )
  }

  /**
   * Has no filter and no ordering: it returns every chat, soft-deleted ones included, in
   * unspecified order.
   */
  public fun <T : Any> selectAllChats(mapper: (
    id: String,
    character_id: String,
    title: String,
    memory: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> = Query(-383_988_765, arrayOf("chats"), driver, "ZalleVik.sq", "selectAllChats",
      """
  |SELECT chats.id, chats.character_id, chats.title, chats.memory, chats.created_at, chats.updated_at, chats.deleted_at FROM chats
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun selectAllChats(): Query<Chats> = selectAllChats { id, character_id, title, memory,
      created_at, updated_at, deleted_at ->
    Chats(
      id,
      character_id,
      title,
      memory,
      created_at,
      updated_at,
      deleted_at
    )
  }

  /**
   * Returns one chat's messages with deleted_at 0, oldest first. Ties on created_at are broken by
   * id, so the order is stable: two messages at created_at 100 with ids "b" and "a" come back as
   * "a" then "b". variants and active are passed through unread.
   */
  public fun <T : Any> selectMessages(chat_id: String, mapper: (
    id: String,
    chat_id: String,
    role: String,
    variants: String,
    active: Long,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> = SelectMessagesQuery(chat_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun selectMessages(chat_id: String): Query<Messages> = selectMessages(chat_id) { id,
      chat_id_, role, variants, active, created_at, updated_at, deleted_at ->
    Messages(
      id,
      chat_id_,
      role,
      variants,
      active,
      created_at,
      updated_at,
      deleted_at
    )
  }

  /**
   * Returns every message row, deleted or not, with no ordering.
   */
  public fun <T : Any> selectAllMessages(mapper: (
    id: String,
    chat_id: String,
    role: String,
    variants: String,
    active: Long,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> = Query(483_268_740, arrayOf("messages"), driver, "ZalleVik.sq",
      "selectAllMessages", """
  |SELECT messages.id, messages.chat_id, messages.role, messages.variants, messages.active, messages.created_at, messages.updated_at, messages.deleted_at FROM messages
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun selectAllMessages(): Query<Messages> = selectAllMessages { id, chat_id, role,
      variants, active, created_at, updated_at, deleted_at ->
    Messages(
      id,
      chat_id,
      role,
      variants,
      active,
      created_at,
      updated_at,
      deleted_at
    )
  }

  /**
   * Does not filter deleted_at; a soft-deleted message is returned with its nonzero deleted_at.
   */
  public fun <T : Any> selectMessageById(id: String, mapper: (
    id: String,
    chat_id: String,
    role: String,
    variants: String,
    active: Long,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> = SelectMessageByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun selectMessageById(id: String): Query<Messages> = selectMessageById(id) { id_,
      chat_id, role, variants, active, created_at, updated_at, deleted_at ->
    Messages(
      id_,
      chat_id,
      role,
      variants,
      active,
      created_at,
      updated_at,
      deleted_at
    )
  }

  /**
   * Uses the exact reverse of selectMessages' ordering (created_at DESC, id DESC) with LIMIT 1. It
   * therefore gives the same row selectMessages would list last for that chat, or no row when the
   * chat has no live messages.
   */
  public fun <T : Any> selectLastMessageForChat(chat_id: String, mapper: (
    id: String,
    chat_id: String,
    role: String,
    variants: String,
    active: Long,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> = SelectLastMessageForChatQuery(chat_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun selectLastMessageForChat(chat_id: String): Query<Messages> =
      selectLastMessageForChat(chat_id) { id, chat_id_, role, variants, active, created_at,
      updated_at, deleted_at ->
    Messages(
      id,
      chat_id_,
      role,
      variants,
      active,
      created_at,
      updated_at,
      deleted_at
    )
  }

  /**
   * Peers have no deleted_at column, so every stored peer is listed, sorted by name.
   */
  public fun <T : Any> selectPeers(mapper: (
    id: String,
    url: String,
    name: String,
    last_sync: Long,
  ) -> T): Query<T> = Query(1_522_076_424, arrayOf("peers"), driver, "ZalleVik.sq", "selectPeers",
      """
      |SELECT peers.id, peers.url, peers.name, peers.last_sync FROM peers ORDER BY name
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun selectPeers(): Query<Peers> = selectPeers { id, url, name, last_sync ->
    Peers(
      id,
      url,
      name,
      last_sync
    )
  }

  /**
   * An unknown id gives an empty result. Removal is physical through deletePeer, so there is no
   * deleted flag to check.
   */
  public fun <T : Any> selectPeerById(id: String, mapper: (
    id: String,
    url: String,
    name: String,
    last_sync: Long,
  ) -> T): Query<T> = SelectPeerByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun selectPeerById(id: String): Query<Peers> = selectPeerById(id) { id_, url, name,
      last_sync ->
    Peers(
      id_,
      url,
      name,
      last_sync
    )
  }

  /**
   * Reads only the value column and maps it straight to String, so no row class is involved. A
   * missing key gives no row, and a NULL value throws on !!.
   */
  public fun selectSetting(key: String): Query<String> = SelectSettingQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * INSERT OR REPLACE deletes any row that conflicts on a unique or primary key and inserts this
   * one. Every column, created_at and deleted_at included, therefore takes the arguments' values;
   * passing deleted_at 0 makes a soft-deleted character visible again. updateCharacterFields
   * leaves created_at and deleted_at alone.
   */
  public fun upsertCharacter(
    id: String,
    name: String,
    tagline: String,
    description: String,
    personality: String,
    scenario: String,
    first_message: String,
    example_dialogue: String,
    tags: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
    avatar: String,
  ) {
    // Bind indices are zero-based and follow the placeholder order in the column list. The 13
    // passed is the number of placeholders and must match it.
    driver.execute(1957198989, """
        |INSERT OR REPLACE INTO characters(
        |    id, name, tagline, description, personality, scenario, first_message,
        |    example_dialogue, tags, created_at, updated_at, deleted_at, avatar
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, tagline)
          bindString(3, description)
          bindString(4, personality)
          bindString(5, scenario)
          bindString(6, first_message)
          bindString(7, example_dialogue)
          bindString(8, tags)
          bindLong(9, created_at)
          bindLong(10, updated_at)
          bindLong(11, deleted_at)
          bindString(12, avatar)
        }
    // Runs after the statement, so listeners re-read the new row. That re-runs the character
    // selects and also selectChats, which listens on "characters".
    notifyQueries(1957198989) { emit ->
      emit("characters")
    }
  }

  /**
   * Uses the same replace semantics as upsertCharacter, so the whole row, deleted_at included,
   * takes the arguments' values.
   */
  public fun upsertChat(
    id: String,
    character_id: String,
    title: String,
    memory: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) {
    driver.execute(161448820, """
        |INSERT OR REPLACE INTO chats(
        |    id, character_id, title, memory, created_at, updated_at, deleted_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, character_id)
          bindString(2, title)
          bindString(3, memory)
          bindLong(4, created_at)
          bindLong(5, updated_at)
          bindLong(6, deleted_at)
        }
    // Wakes every chat query: selectChats, selectChatsForCharacter, selectChatById and
    // selectAllChats.
    notifyQueries(161448820) { emit ->
      emit("chats")
    }
  }

  /**
   * Writes only the messages table. The owning chat's updated_at is left unchanged, so chat-list
   * order moves only when touchChat or another chat write runs.
   */
  public fun upsertMessage(
    id: String,
    chat_id: String,
    role: String,
    variants: String,
    active: Long,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) {
    driver.execute(-425670037, """
        |INSERT OR REPLACE INTO messages(
        |    id, chat_id, role, variants, active, created_at, updated_at, deleted_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, chat_id)
          bindString(2, role)
          bindString(3, variants)
          bindLong(4, active)
          bindLong(5, created_at)
          bindLong(6, updated_at)
          bindLong(7, deleted_at)
        }
    // Only queries listening on "messages" re-run. Chat lists are not refreshed by this write.
    notifyQueries(-425670037) { emit ->
      emit("messages")
    }
  }

  /**
   * Replaces the whole peer row, so last_sync takes whatever value is passed, even one older than
   * the stored value.
   */
  public fun upsertPeer(
    id: String,
    url: String,
    name: String,
    last_sync: Long,
  ) {
    driver.execute(161833342, "INSERT OR REPLACE INTO peers(id, url, name, last_sync) VALUES (?, ?, ?, ?)", 4) {
          bindString(0, id)
          bindString(1, url)
          bindString(2, name)
          bindLong(3, last_sync)
        }
    notifyQueries(161833342) { emit ->
      emit("peers")
    }
  }

  /**
   * A hard delete. An unknown id deletes nothing, but "peers" listeners are still notified and
   * re-run.
   */
  public fun deletePeer(id: String) {
    driver.execute(-1656606726, "DELETE FROM peers WHERE id = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(-1656606726) { emit ->
      emit("peers")
    }
  }

  /**
   * Adds a new row unless key conflicts with a uniqueness constraint, in which case the old row is
   * replaced. Notifying "app_settings" re-runs any live selectSetting query.
   */
  public fun upsertSetting(key: String, value_: String) {
    driver.execute(605345972, "INSERT OR REPLACE INTO app_settings(key, value) VALUES (?, ?)", 2) {
          bindString(0, key)
          bindString(1, value_)
        }
    notifyQueries(605345972) { emit ->
      emit("app_settings")
    }
  }

  /**
   * A soft delete. The bound parameters come in the order deleted_at, updated_at, id, matching the
   * placeholders. The character drops out of selectCharacters, and its chats drop out of
   * selectChats through the join, but selectChatsForCharacter still lists them. Passing deleted_at
   * 0 would restore the character.
   */
  public fun deleteCharacterById(
    deleted_at: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-462750973,
        """
        |UPDATE characters SET deleted_at = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-462750973) { emit ->
      emit("characters")
    }
  }

  /**
   * Marks every chat of the character, including chats already deleted, whose earlier deleted_at
   * is overwritten. Their messages are not touched.
   */
  public fun deleteChatsForCharacter(
    deleted_at: Long,
    updated_at: Long,
    character_id: String,
  ) {
    driver.execute(485962883,
        """
        |UPDATE chats SET deleted_at = ?, updated_at = ? WHERE character_id = ?
        """.trimMargin(), 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, character_id)
        }
    notifyQueries(485962883) { emit ->
      emit("chats")
    }
  }

  /**
   * Marks only the chat row. selectMessages filters on the messages' own deleted_at, so it still
   * returns this chat's messages until deleteMessagesForChat runs.
   */
  public fun deleteChatById(
    deleted_at: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(570534370,
        """
        |UPDATE chats SET deleted_at = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(570534370) { emit ->
      emit("chats")
    }
  }

  /**
   * Like deleteChatsForCharacter, it also overwrites deleted_at and updated_at on messages that
   * were already deleted.
   */
  public fun deleteMessagesForChat(
    deleted_at: Long,
    updated_at: Long,
    chat_id: String,
  ) {
    driver.execute(599753533,
        """
        |UPDATE messages SET deleted_at = ?, updated_at = ? WHERE chat_id = ?
        """.trimMargin(), 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, chat_id)
        }
    notifyQueries(599753533) { emit ->
      emit("messages")
    }
  }

  /**
   * Sets both timestamps on a single message. selectMessages and selectLastMessageForChat then
   * skip it.
   */
  public fun deleteMessageById(
    deleted_at: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1556047135,
        """
        |UPDATE messages SET deleted_at = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-1556047135) { emit ->
      emit("messages")
    }
  }

  /**
   * Updates the editable columns and updated_at but leaves id, created_at and deleted_at alone.
   * Unlike upsertCharacter, an unknown id changes no row and inserts nothing, yet listeners are
   * still notified.
   */
  public fun updateCharacterFields(
    name: String,
    tagline: String,
    description: String,
    personality: String,
    scenario: String,
    first_message: String,
    example_dialogue: String,
    tags: String,
    avatar: String,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-971439412, """
        |UPDATE characters SET name = ?, tagline = ?, description = ?, personality = ?, scenario = ?,
        |    first_message = ?, example_dialogue = ?, tags = ?, avatar = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 11) {
          bindString(0, name)
          bindString(1, tagline)
          bindString(2, description)
          bindString(3, personality)
          bindString(4, scenario)
          bindString(5, first_message)
          bindString(6, example_dialogue)
          bindString(7, tags)
          bindString(8, avatar)
          bindLong(9, updated_at)
          bindString(10, id)
        }
    notifyQueries(-971439412) { emit ->
      emit("characters")
    }
  }

  /**
   * Changes title and memory together and sets updated_at, which moves the chat in any list
   * ordered by updated_at.
   */
  public fun updateChatTitleMemory(
    title: String,
    memory: String,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(852252299, """
        |UPDATE chats SET title = ?, memory = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 4) {
          bindString(0, title)
          bindString(1, memory)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(852252299) { emit ->
      emit("chats")
    }
  }

  /**
   * Writes variants and active in one statement. Nothing here checks active against the contents
   * of variants.
   */
  public fun updateMessageVariants(
    variants: String,
    active: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1119161663,
        """
        |UPDATE messages SET variants = ?, active = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 4) {
          bindString(0, variants)
          bindLong(1, active)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(1119161663) { emit ->
      emit("messages")
    }
  }

  /**
   * Changes only updated_at, so it reorders chat lists without touching content. For example, with
   * chats at updated_at 10 and 20, touchChat(30, id of the first) puts that chat on top of
   * selectChats.
   */
  public fun touchChat(updated_at: Long, id: String) {
    driver.execute(-1132552374, "UPDATE chats SET updated_at = ? WHERE id = ?", 2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-1132552374) { emit ->
      emit("chats")
    }
  }

  /**
   * Each parameterised read has its own inner class. It keeps the bound argument and uses the
   * outer driver, so every execution, including re-runs after a notification, binds the same value
   * again.
   */
  private inner class SelectCharacterByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens only on "characters", which is the table every write to characters notifies.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("characters", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("characters", listener = listener)
    }

    /**
     * The Query base class wraps the row mapper and supplies it here. The 1 is the placeholder
     * count, and bindString sets that placeholder at index 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(903_051_090, """
    |SELECT characters.id, characters.name, characters.tagline, characters.description, characters.personality, characters.scenario, characters.first_message, characters.example_dialogue, characters.tags, characters.created_at, characters.updated_at, characters.deleted_at, characters.avatar FROM characters WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ZalleVik.sq:selectCharacterById"
  }

  /**
   * Backs selectChatsForCharacter. It binds character_id and listens only on "chats".
   */
  private inner class SelectChatsForCharacterQuery<out T : Any>(
    public val character_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chats", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chats", listener = listener)
    }

    /**
     * Binds character_id to the one placeholder and keeps only chats with deleted_at 0, newest
     * updated_at first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_377_497_426, """
    |SELECT chats.id, chats.character_id, chats.title, chats.memory, chats.created_at, chats.updated_at, chats.deleted_at FROM chats
    |WHERE character_id = ? AND deleted_at = 0
    |ORDER BY updated_at DESC
    """.trimMargin(), mapper, 1) {
      bindString(0, character_id)
    }

    override fun toString(): String = "ZalleVik.sq:selectChatsForCharacter"
  }

  /**
   * Backs selectChatById. It listens on "chats" and does no deleted_at filtering.
   */
  private inner class SelectChatByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chats", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chats", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-719_161_293, """
    |SELECT chats.id, chats.character_id, chats.title, chats.memory, chats.created_at, chats.updated_at, chats.deleted_at FROM chats WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ZalleVik.sq:selectChatById"
  }

  /**
   * Backs selectMessages. It binds chat_id and listens on "messages".
   */
  private inner class SelectMessagesQuery<out T : Any>(
    public val chat_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("messages", listener = listener)
    }

    /**
     * The ascending created_at, id ordering here must stay the mirror of
     * SelectLastMessageForChatQuery for the two queries to agree on the last message.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_676_837_429,
        """
    |SELECT messages.id, messages.chat_id, messages.role, messages.variants, messages.active, messages.created_at, messages.updated_at, messages.deleted_at FROM messages
    |WHERE chat_id = ? AND deleted_at = 0
    |ORDER BY created_at ASC, id ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, chat_id)
    }

    override fun toString(): String = "ZalleVik.sq:selectMessages"
  }

  /**
   * Backs selectMessageById. It listens on "messages" and returns the row whatever its deleted_at.
   */
  private inner class SelectMessageByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("messages", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-102_113_552, """
    |SELECT messages.id, messages.chat_id, messages.role, messages.variants, messages.active, messages.created_at, messages.updated_at, messages.deleted_at FROM messages WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ZalleVik.sq:selectMessageById"
  }

  /**
   * Backs selectLastMessageForChat. It listens on "messages", so a new or deleted message makes it
   * re-run.
   */
  private inner class SelectLastMessageForChatQuery<out T : Any>(
    public val chat_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("messages", listener = listener)
    }

    /**
     * LIMIT 1 after the descending sort leaves at most one row, so executeAsOneOrNull will not
     * throw for having more than one.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_032_334_233,
        """
    |SELECT messages.id, messages.chat_id, messages.role, messages.variants, messages.active, messages.created_at, messages.updated_at, messages.deleted_at FROM messages
    |WHERE chat_id = ? AND deleted_at = 0
    |ORDER BY created_at DESC, id DESC
    |LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindString(0, chat_id)
    }

    override fun toString(): String = "ZalleVik.sq:selectLastMessageForChat"
  }

  /**
   * Backs selectPeerById. It listens on "peers", which both upsertPeer and deletePeer notify.
   */
  private inner class SelectPeerByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("peers", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("peers", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2_087_304_899, """
    |SELECT peers.id, peers.url, peers.name, peers.last_sync FROM peers WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ZalleVik.sq:selectPeerById"
  }

  /**
   * Backs selectSetting. It listens on "app_settings", which upsertSetting notifies.
   */
  private inner class SelectSettingQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("app_settings", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("app_settings", listener = listener)
    }

    /**
     * Selects only the value column, which is why selectSetting's mapper reads index 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(808_012_871, """SELECT value FROM app_settings WHERE key = ?""", mapper,
        1) {
      bindString(0, key)
    }

    override fun toString(): String = "ZalleVik.sq:selectSetting"
  }
}
