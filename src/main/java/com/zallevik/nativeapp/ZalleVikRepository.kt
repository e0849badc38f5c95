/*
 * Stores characters, chats, messages and sync peers through the ZalleVikDb queries, turning each
 * row into its app model and back. Tags are kept as one comma-joined string and message variants
 * as a JSON list of strings, so reads go through the decode helpers and writes through the encode
 * helpers. Deletes that span several rows, and message inserts, run inside db transactions so the
 * chat and its messages change together. Writes that change messages also call touchChat with a
 * fresh time.
 */
package com.zallevik.nativeapp

import com.zallevik.nativeapp.db.Characters
import com.zallevik.nativeapp.db.Chats
import com.zallevik.nativeapp.db.Messages
import com.zallevik.nativeapp.db.ZalleVikDb
import com.zallevik.nativeapp.db.ZalleVikQueries
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Every method reads or writes straight through db, and nothing is cached between calls apart from
 * the Json instance.
 */
class ZalleVikRepository(private val db: ZalleVikDb) {

    /**
     * Shared Json instance, used only by the variant helpers to read and write a list of strings.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * The getter reads db.zalleVikQueries again on every access instead of holding its own
     * reference.
     */
    private val queries: ZalleVikQueries
        get() = db.zalleVikQueries

    // ===== Helpers =====

    fun encodeVariants(values: List<String>): String =
        json.encodeToString(ListSerializer(String.serializer()), values)

    // Falls back to treating the raw value as a single variant when it is not a JSON list.
    fun decodeVariants(raw: String): List<String> =
        try {
            // A stored JSON array such as ["hi","hello"] decodes to two variants.
            json.decodeFromString(ListSerializer(String.serializer()), raw)
        } catch (_: Throwable) {
            // Any value that fails to decode becomes a single variant, so plain text "hello"
            // yields ["hello"], while a blank string yields an empty list.
            if (raw.isBlank()) emptyList() else listOf(raw)
        }

    /**
     * Tags are joined with a bare comma and no escaping, so decodeTags splits a tag that holds a
     * comma into two tags.
     */
    fun encodeTags(values: List<String>): String = values.joinToString(",")

    /**
     * Pieces are trimmed and empty ones are dropped, so " a, ,b " decodes to ["a","b"] and ""
     * decodes to an empty list.
     */
    fun decodeTags(raw: String): List<String> =
        raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    // ===== Characters =====

    fun listCharacters(): List<CharacterCard> =
        queries.selectCharacters().executeAsList().map { it.toCharacter() }

    /**
     * Returns null when no row matches the id.
     */
    fun getCharacter(id: String): CharacterCard? =
        queries.selectCharacterById(id).executeAsOneOrNull()?.toCharacter()

    /**
     * Counts the rows that selectCharacters returns by loading the whole list.
     */
    fun characterCount(): Long =
        queries.selectCharacters().executeAsList().size.toLong()

    fun createCharacter(
        name: String,
        tagline: String = "",
        description: String = "",
        personality: String = "",
        scenario: String = "",
        firstMessage: String = "",
        exampleDialogue: String = "",
        tags: List<String> = emptyList(),
        avatar: String = ""
    ): CharacterCard {
        // One timestamp fills both createdAt and updatedAt, so a new card starts with the two
        // equal.
        val now = nowMs()
        // Every text field is trimmed and a blank name becomes "Character". Tags are stored
        // exactly as they are passed in, and deletedAt keeps its CharacterCard default.
        val character = CharacterCard(
            id = newId(),
            name = name.trim().ifBlank { "Character" },
            tagline = tagline.trim(),
            description = description.trim(),
            personality = personality.trim(),
            scenario = scenario.trim(),
            firstMessage = firstMessage.trim(),
            exampleDialogue = exampleDialogue.trim(),
            tags = tags,
            avatar = avatar.trim(),
            createdAt = now,
            updatedAt = now
        )
        // Writes through the same upsert that stores records as given, then returns the card that
        // was built here, not a fresh read.
        upsertCharacter(character)
        return character
    }

    fun updateCharacter(character: CharacterCard, fields: CharacterCard): CharacterCard {
        // fields supplies the new content. The id and createdAt always come from the stored
        // character, so the caller cannot move or re-date it, and updatedAt is set to the current
        // time. Unlike createCharacter, the text fields are not trimmed here.
        val updated = fields.copy(id = character.id, createdAt = character.createdAt, updatedAt = nowMs())
        queries.updateCharacterFields(
            name = updated.name.ifBlank { "Character" },
            tagline = updated.tagline,
            description = updated.description,
            personality = updated.personality,
            scenario = updated.scenario,
            first_message = updated.firstMessage,
            example_dialogue = updated.exampleDialogue,
            tags = encodeTags(updated.tags),
            avatar = updated.avatar,
            updated_at = updated.updatedAt,
            id = updated.id
        )
        // Reads the row back so the caller gets what the db holds. If that read finds nothing, the
        // locally built copy is returned.
        return getCharacter(updated.id) ?: updated
    }

    fun deleteCharacter(id: String) {
        // One timestamp is shared by every delete in the cascade and is passed twice to each
        // delete query.
        val now = nowMs()
        // For each chat of the character, its messages go first and then the chat itself, and the
        // character comes last. All of it runs in one transaction, so it completes together or not
        // at all.
        db.transaction {
            val chats = queries.selectChatsForCharacter(id).executeAsList()
            for (chat in chats) {
                queries.deleteMessagesForChat(now, now, chat.id)
                queries.deleteChatById(now, now, chat.id)
            }
            queries.deleteCharacterById(now, now, id)
        }
    }

    /**
     * Writes every column as given, deletedAt included, without touching any timestamp.
     */
    fun upsertCharacter(character: CharacterCard) {
        queries.upsertCharacter(
            id = character.id,
            name = character.name,
            tagline = character.tagline,
            description = character.description,
            personality = character.personality,
            scenario = character.scenario,
            first_message = character.firstMessage,
            example_dialogue = character.exampleDialogue,
            tags = encodeTags(character.tags),
            created_at = character.createdAt,
            updated_at = character.updatedAt,
            deleted_at = character.deletedAt,
            avatar = character.avatar
        )
    }

    // ===== Chats =====

    fun listChats(): List<ChatSummary> {
        // Makes one extra query per chat to fetch its last message.
        return queries.selectChats().executeAsList().map { row ->
            val lastMessage = queries.selectLastMessageForChat(row.id).executeAsOneOrNull()
            // The preview is the last message's active variant, or "" when the chat has none.
            // updatedAt prefers that message's created_at over the chat's own updated_at.
            ChatSummary(
                chat = ChatRecord(
                    id = row.id,
                    characterId = row.character_id,
                    title = row.title,
                    memory = row.memory,
                    createdAt = row.created_at,
                    updatedAt = row.updated_at,
                    deletedAt = row.deleted_at
                ),
                characterName = row.character_name,
                characterTagline = row.character_tagline,
                characterAvatar = row.character_avatar,
                preview = lastMessage?.let { activeContent(it.variants, it.active) } ?: "",
                previewRole = lastMessage?.role ?: "",
                updatedAt = lastMessage?.created_at ?: row.updated_at
            )
        }
    }

    fun listChatsForCharacter(characterId: String): List<ChatSummary> {
        // An unknown character gives an empty list rather than an error. Its name, tagline and
        // avatar are then copied into every summary.
        val character = getCharacter(characterId) ?: return emptyList()
        return queries.selectChatsForCharacter(characterId).executeAsList().map { row ->
            val lastMessage = queries.selectLastMessageForChat(row.id).executeAsOneOrNull()
            ChatSummary(
                chat = row.toChat(),
                characterName = character.name,
                characterTagline = character.tagline,
                characterAvatar = character.avatar,
                preview = lastMessage?.let { activeContent(it.variants, it.active) } ?: "",
                previewRole = lastMessage?.role ?: "",
                updatedAt = lastMessage?.created_at ?: row.updated_at
            )
        }
    }

    fun getChat(id: String): ChatRecord? =
        queries.selectChatById(id).executeAsOneOrNull()?.toChat()

    /**
     * Returns null if either the chat or its character cannot be found.
     */
    fun getBundle(chatId: String): ChatBundle? {
        val chat = getChat(chatId) ?: return null
        val character = getCharacter(chat.characterId) ?: return null
        return ChatBundle(character = character, chat = chat, messages = listMessages(chatId))
    }

    fun createChat(
        character: CharacterCard,
        title: String = character.name,
        withGreeting: Boolean = true
    ): ChatRecord {
        // A blank title falls back to the character's name, and a new chat always starts with
        // deleted_at 0.
        val now = nowMs()
        val chat = ChatRecord(
            id = newId(),
            characterId = character.id,
            title = title.ifBlank { character.name },
            createdAt = now,
            updatedAt = now
        )
        // The chat row and its optional greeting are written in one transaction. The greeting uses
        // the chat's own creation time and touchChat false, since the chat row was just written
        // with that same time.
        db.transaction {
            queries.upsertChat(
                id = chat.id,
                character_id = chat.characterId,
                title = chat.title,
                memory = chat.memory,
                created_at = chat.createdAt,
                updated_at = chat.updatedAt,
                deleted_at = 0L
            )
            if (withGreeting && character.firstMessage.isNotBlank()) {
                addMessageInternal(chat.id, "assistant", character.firstMessage, now, false)
            }
        }
        // Returns the stored row, or the built record if the read-back finds nothing.
        return getChat(chat.id) ?: chat
    }

    fun updateChatTitleAndMemory(chat: ChatRecord, title: String, memory: String): ChatRecord {
        val now = nowMs()
        // A blank title keeps the old title, while memory is trimmed and may become empty.
        val safeTitle = title.trim().ifBlank { chat.title }
        queries.updateChatTitleMemory(safeTitle, memory.trim(), now, chat.id)
        return getChat(chat.id) ?: chat
    }

    fun deleteChat(id: String) {
        val now = nowMs()
        // Deletes the messages before the chat, inside one transaction, passing the same timestamp
        // twice to each delete.
        db.transaction {
            queries.deleteMessagesForChat(now, now, id)
            queries.deleteChatById(now, now, id)
        }
    }

    fun upsertChat(chat: ChatRecord) {
        queries.upsertChat(
            id = chat.id,
            character_id = chat.characterId,
            title = chat.title,
            memory = chat.memory,
            created_at = chat.createdAt,
            updated_at = chat.updatedAt,
            deleted_at = chat.deletedAt
        )
    }

    // ===== Messages =====

    fun listMessages(chatId: String): List<ChatMessage> =
        queries.selectMessages(chatId).executeAsList().map { it.toMessage() }

    fun getMessage(id: String): ChatMessage? =
        queries.selectMessageById(id).executeAsOneOrNull()?.toMessage()

    fun addMessage(chatId: String, role: String, content: String): ChatMessage {
        // Reading the last message and inserting the new one share a transaction, so the new time
        // is derived from what the chat holds at that moment.
        return db.transactionWithResult {
            val lastMessage = queries.selectLastMessageForChat(chatId).executeAsOneOrNull()
            val minNow = lastMessage?.created_at ?: 0L
            // Keep timestamps strictly increasing within a chat
            val now = nowMs().coerceAtLeast(minNow + 1)
            addMessageInternal(chatId, role, content, now, true)
        }
    }

    private fun addMessageInternal(
        chatId: String,
        role: String,
        content: String,
        createdAt: Long,
        touchChat: Boolean
    ): ChatMessage {
        // Throws when the chat is missing, and the exception propagates out of the caller's
        // transaction.
        val chat = getChat(chatId) ?: throw IllegalStateException("Chat not found")
        // A new message always has exactly one variant, the given content, with active 0.
        val message = ChatMessage(
            id = newId(),
            chatId = chatId,
            role = role,
            variants = listOf(content),
            active = 0,
            createdAt = createdAt,
            updatedAt = createdAt
        )
        queries.upsertMessage(
            id = message.id,
            chat_id = message.chatId,
            role = message.role,
            variants = encodeVariants(message.variants),
            active = 0L,
            created_at = message.createdAt,
            updated_at = message.updatedAt,
            deleted_at = 0L
        )
        if (touchChat) {
            // touchChat takes a fresh nowMs instead of createdAt, so the chat's time can differ
            // from the message time, for example when addMessage pushed createdAt forward.
            queries.touchChat(nowMs(), chat.id)
        }
        return message
    }

    /**
     * Returns null for an unknown id. active is stored unchecked and is only clamped when read
     * back through toMessage.
     */
    fun updateMessageVariants(id: String, variants: List<String>, active: Int): ChatMessage? {
        val existing = getMessage(id) ?: return null
        val now = nowMs()
        queries.updateMessageVariants(encodeVariants(variants), active.toLong(), now, id)
        queries.touchChat(now, existing.chatId)
        return getMessage(id)
    }

    fun editActiveVariant(id: String, content: String): ChatMessage? {
        // existing.active has already been clamped into range by toMessage, so the index is valid
        // whenever the list is not empty.
        val existing = getMessage(id) ?: return null
        val mutable = existing.variants.toMutableList()
        if (mutable.isEmpty()) {
            // A message with no variants gets the content as its first variant.
            mutable += content
        } else {
            mutable[existing.active] = content
        }
        // Goes through updateMessageVariants, which also refreshes updatedAt and touches the chat.
        return updateMessageVariants(id, mutable, existing.active)
    }

    fun deleteMessage(id: String) {
        // An unknown id does nothing. Otherwise the chat id is read first so the chat can be
        // touched after the delete.
        val existing = getMessage(id) ?: return
        val now = nowMs()
        db.transaction {
            queries.deleteMessageById(now, now, id)
            queries.touchChat(now, existing.chatId)
        }
    }

    /**
     * Writes every field as given, active and deletedAt included.
     */
    fun upsertMessage(message: ChatMessage) {
        queries.upsertMessage(
            id = message.id,
            chat_id = message.chatId,
            role = message.role,
            variants = encodeVariants(message.variants),
            active = message.active.toLong(),
            created_at = message.createdAt,
            updated_at = message.updatedAt,
            deleted_at = message.deletedAt
        )
    }

    // ===== Sync peers =====

    fun listPeers(): List<Peer> =
        queries.selectPeers().executeAsList().map {
            // Maps each row straight into a Peer by position: id, url, name, last_sync.
            Peer(it.id, it.url, it.name, it.last_sync)
        }

    fun getPeer(id: String): Peer? =
        queries.selectPeerById(id).executeAsOneOrNull()?.let {
            Peer(it.id, it.url, it.name, it.last_sync)
        }

    /**
     * Inserts or replaces the peer row with the same id.
     */
    fun savePeer(peer: Peer) {
        queries.upsertPeer(peer.id, peer.url, peer.name, peer.lastSync)
    }

    fun removePeer(id: String) {
        queries.deletePeer(id)
    }

    // ===== Full snapshots and lookups =====

    fun allCharacters(): List<CharacterCard> =
        queries.selectAllCharacters().executeAsList().map { it.toCharacter() }

    /**
     * Loads every chat row through selectAllChats.
     */
    fun allChats(): List<ChatRecord> =
        queries.selectAllChats().executeAsList().map { it.toChat() }

    fun allMessages(): List<ChatMessage> =
        queries.selectAllMessages().executeAsList().map { it.toMessage() }

    fun getCharacterAny(id: String): CharacterCard? =
        queries.selectCharacterById(id).executeAsOneOrNull()?.toCharacter()

    fun getChatAny(id: String): ChatRecord? =
        queries.selectChatById(id).executeAsOneOrNull()?.toChat()

    fun getMessageAny(id: String): ChatMessage? =
        queries.selectMessageById(id).executeAsOneOrNull()?.toMessage()

    // ===== Mapping helpers =====

    private fun Characters.toCharacter(): CharacterCard =
        CharacterCard(
            id = id,
            name = name,
            tagline = tagline,
            description = description,
            personality = personality,
            scenario = scenario,
            firstMessage = first_message,
            exampleDialogue = example_dialogue,
            tags = decodeTags(tags),
            avatar = avatar,
            createdAt = created_at,
            updatedAt = updated_at,
            deletedAt = deleted_at
        )

    private fun Chats.toChat(): ChatRecord =
        ChatRecord(
            id = id,
            characterId = character_id,
            title = title,
            memory = memory,
            createdAt = created_at,
            updatedAt = updated_at,
            deletedAt = deleted_at
        )

    private fun Messages.toMessage(): ChatMessage {
        val parsed = decodeVariants(variants)
        // active is clamped into the valid range, so with 3 variants a stored 5 becomes 2. An
        // empty list clamps to 0..0 and gives 0.
        return ChatMessage(
            id = id,
            chatId = chat_id,
            role = role,
            variants = parsed,
            active = active.toInt().coerceIn(0, (parsed.size - 1).coerceAtLeast(0)),
            createdAt = created_at,
            updatedAt = updated_at,
            deletedAt = deleted_at
        )
    }

    /**
     * Uses the same clamping as toMessage. getOrNull, followed by orEmpty, makes an empty variant
     * list give "".
     */
    private fun activeContent(rawVariants: String, active: Long): String {
        val list = decodeVariants(rawVariants)
        val index = active.toInt().coerceIn(0, (list.size - 1).coerceAtLeast(0))
        return list.getOrNull(index).orEmpty()
    }
}
