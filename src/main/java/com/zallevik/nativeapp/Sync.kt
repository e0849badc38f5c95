/*
 * Holds the header name that carries the sync key, plus field-by-field converters between the
 * local models (CharacterCard, ChatRecord, ChatMessage) and their DTO counterparts. The converters
 * are private, so only code in this file can call them.
 */
package com.zallevik.nativeapp

/**
 * Header the sync server reads the caller's key from.
 */
const val SYNC_KEY_HEADER = "X-ZalleVik-Sync-Key"

/**
 * Each mapper copies every field one-to-one with no defaults or transformation. Adding a field to
 * a model means updating both directions here.
 */
private fun CharacterCard.toDto(): CharacterDto = CharacterDto(
    id = id,
    name = name,
    tagline = tagline,
    description = description,
    personality = personality,
    scenario = scenario,
    firstMessage = firstMessage,
    exampleDialogue = exampleDialogue,
    tags = tags,
    avatar = avatar,
    createdAt = createdAt,
    updatedAt = updatedAt,
    deletedAt = deletedAt,
)

private fun ChatRecord.toDto(): ChatDto = ChatDto(
    id = id,
    characterId = characterId,
    title = title,
    memory = memory,
    createdAt = createdAt,
    updatedAt = updatedAt,
    deletedAt = deletedAt,
)

private fun ChatMessage.toDto(): MessageDto = MessageDto(
    id = id,
    chatId = chatId,
    role = role,
    variants = variants,
    active = active,
    createdAt = createdAt,
    updatedAt = updatedAt,
    deletedAt = deletedAt,
)

/**
 * Inverse of the CharacterCard mapper. Field names and order match it exactly.
 */
private fun CharacterDto.toModel(): CharacterCard = CharacterCard(
    id = id,
    name = name,
    tagline = tagline,
    description = description,
    personality = personality,
    scenario = scenario,
    firstMessage = firstMessage,
    exampleDialogue = exampleDialogue,
    tags = tags,
    avatar = avatar,
    createdAt = createdAt,
    updatedAt = updatedAt,
    deletedAt = deletedAt,
)

private fun ChatDto.toModel(): ChatRecord = ChatRecord(
    id = id,
    characterId = characterId,
    title = title,
    memory = memory,
    createdAt = createdAt,
    updatedAt = updatedAt,
    deletedAt = deletedAt,
)

/**
 * The variants list and the active value are carried over unchanged, with no checks applied.
 */
private fun MessageDto.toModel(): ChatMessage = ChatMessage(
    id = id,
    chatId = chatId,
    role = role,
    variants = variants,
    active = active,
    createdAt = createdAt,
    updatedAt = updatedAt,
    deletedAt = deletedAt,
)

/**
 * Builds this device's bundle and merges a peer's bundle into the repository. A record is taken
 * when it is new here or its updatedAt is newer; on equal times a tombstone beats a live row, so a
 * deletion is never undone by the copy it replaced.
 */
class SyncEngine(private val repository: ZalleVikRepository) {
    fun localBundle(deviceName: String): SyncBundle = SyncBundle(
        deviceName = deviceName,
        serverTimeMs = nowMs(),
        characters = repository.allCharacters().map { it.toDto() },
        chats = repository.allChats().map { it.toDto() },
        messages = repository.allMessages().map { it.toDto() },
    )

    fun merge(bundle: SyncBundle) {
        bundle.characters.forEach { dto ->
            val local = repository.getCharacterAny(dto.id)
            if (wins(dto.updatedAt, dto.deletedAt, local?.updatedAt, local?.deletedAt)) repository.upsertCharacter(dto.toModel())
        }
        bundle.chats.forEach { dto ->
            val local = repository.getChatAny(dto.id)
            if (wins(dto.updatedAt, dto.deletedAt, local?.updatedAt, local?.deletedAt)) repository.upsertChat(dto.toModel())
        }
        bundle.messages.forEach { dto ->
            val local = repository.getMessageAny(dto.id)
            if (wins(dto.updatedAt, dto.deletedAt, local?.updatedAt, local?.deletedAt)) repository.upsertMessage(dto.toModel())
        }
    }

    private fun wins(updatedAt: Long, deletedAt: Long, localUpdatedAt: Long?, localDeletedAt: Long?): Boolean =
        localUpdatedAt == null || updatedAt > localUpdatedAt ||
            (updatedAt == localUpdatedAt && deletedAt > (localDeletedAt ?: 0L))
}
