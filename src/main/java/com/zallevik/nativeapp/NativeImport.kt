/*
 * Turns backup JSON text into a local character card and, when the backup carries messages, one
 * imported chat. enrichImportFilesWithAvatars can run first over picked files: it rewrites a
 * remote avatar URL into an inline data URL, because importBackupData keeps only data:image
 * avatars. importBackupFilesData feeds each file to importBackupData and carries a growing list of
 * known characters, so later files merge into cards created by earlier ones. importBackupData
 * reads card fields through string and gets messages and roles from extractMessages. It then
 * creates or updates the character through the repository, and only after that creates the chat
 * and adds its messages.
 */
package com.zallevik.nativeapp

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/*
 * Backup import: parse a backup JSON, pull out the character card fields (name, tagline,
 * description, personality, scenario, avatar, tags) and the message list, then import locally —
 * creating or merging by normalized name, and creating one chat per backup holding its messages.
 *
 * The character fields are read from a "character" object when present, otherwise from the root.
 * Messages are read from "messages" or, failing that, from "chat": { "messages": [...] }.
 */

private val importJson = Json { ignoreUnknownKeys = true; isLenient = true }

/**
 * Returns the first listed key whose value is a JSON primitive with non-blank content, trimmed.
 * Objects, arrays, JSON null and blank strings are skipped, so the next key is tried. Numbers and
 * booleans count as their text. Yields an empty string when no key matches, which callers treat as
 * absent through isBlank or ifBlank.
 */
private fun string(obj: JsonObject, vararg keys: String): String {
    for (key in keys) {
        val element = obj[key] ?: continue
        val primitive = element as? JsonPrimitive ?: continue
        val value = primitive.contentOrNull?.trim()
        if (!value.isNullOrBlank()) return value
    }
    return ""
}

/**
 * Both return null when the key is missing and when it holds a value of another JSON type.
 */
private fun objectOrNull(obj: JsonObject, key: String): JsonObject? = obj[key] as? JsonObject
private fun arrayOrNull(obj: JsonObject, key: String): JsonArray? = obj[key] as? JsonArray

/**
 * Flattens message content of any shape. Arrays are flattened element by element and joined with
 * newlines, objects give their first non-blank text, content, message or value field, and JSON
 * null becomes empty. For example ["Hi", {"text":"there"}] gives "Hi\nthere".
 */
private fun asPlainText(element: JsonElement): String = when (element) {
    is JsonPrimitive -> element.contentOrNull ?: ""
    is JsonArray -> element.joinToString("\n") { asPlainText(it) }
    is JsonObject -> string(element, "text", "content", "message", "value")
    else -> ""
}.trim()

/**
 * Maps a free-form sender label to assistant, user, or an empty string when unknown. The assistant
 * words are checked first, so a label containing both kinds becomes assistant. Matching is by
 * substring, so "AI_Bot" becomes assistant, while "you" and "me" must match exactly.
 */
private fun normalizeRole(value: String): String {
    val lower = value.lowercase()
    return when {
        listOf("assistant", "character", "ai", "bot", "char").any { lower.contains(it) } -> "assistant"
        lower.contains("user") || lower.contains("human") || lower == "you" || lower == "me" -> "user"
        else -> ""
    }
}

/**
 * Pull the message list out of either backup shape, assigning user/assistant roles from explicit
 * role fields and speaker names. Returns pairs plus warnings from any alternation fallback.
 */
private fun extractMessages(root: JsonObject, characterName: String): Pair<List<Pair<String, String>>, List<String>> {
    val warnings = mutableListOf<String>()
    // A top-level messages array takes precedence over chat.messages. With neither, the result is
    // empty and the caller imports only the card.
    val messagesNode = arrayOrNull(root, "messages")
        ?: objectOrNull(root, "chat")?.let { arrayOrNull(it, "messages") }
        ?: return emptyList<Pair<String, String>>() to warnings

    val raw = mutableListOf<Pair<String, String>>() // role to text
    val speakers = mutableListOf<String>()
    for (item in messagesNode) {
        val obj = item as? JsonObject ?: continue
        // Text comes from text, then content, then message. A later key is read only when the
        // earlier one is missing or flattens to blank. Items with no usable text are dropped
        // without a warning.
        var text = obj["text"]?.let { asPlainText(it) } ?: ""
        if (obj["text"] == null || text.isBlank()) {
            text = obj["content"]?.let { asPlainText(it) } ?: text
            if (obj["content"] == null || text.isBlank()) text = obj["message"]?.let { asPlainText(it) } ?: text
        }
        if (text.isBlank()) continue

        // An explicit role field wins. Otherwise the speaker is compared with the character name,
        // ignoring case, and with a short list of exact user aliases. Unresolved messages keep a
        // blank role for the second pass.
        val explicitRole = normalizeRole(string(obj, "role", "senderType", "author_role", "type"))
        val speaker = string(obj, "speaker", "sender", "name", "author", "from")
        val role = when {
            explicitRole.isNotBlank() -> explicitRole
            speaker.isNotBlank() && speaker.equals(characterName, ignoreCase = true) -> "assistant"
            speaker.isNotBlank() -> if (speaker.lowercase() in setOf("you", "me", "user", "human", "player")) "user" else ""
            else -> ""
        }
        raw.add(role to text)
        // speakers stays index-aligned with raw, so the second pass can look up each message's
        // speaker.
        speakers.add(speaker)
    }
    if (raw.isEmpty()) return emptyList<Pair<String, String>>() to warnings

    // Built from the first pass only, so it shows whether the backup itself told senders apart; a
    // blank role beside a resolved one is another sender.
    val uniqueRoles = raw.map { it.first }.toSet()
    // Blank roles are filled from the speaker, this time with substring matching through
    // normalizeRole, so a named speaker other than the character is the user; messages with no
    // speaker go by position: even indexes become assistant and odd ones user.
    var roles = raw.mapIndexed { index, (role, _) ->
        if (role.isBlank()) {
            val speaker = speakers.getOrNull(index).orEmpty()
            when {
                speaker.isNotBlank() && speaker.equals(characterName, ignoreCase = true) -> "assistant"
                speaker.isNotBlank() && normalizeRole(speaker) != "assistant" -> "user"
                index % 2 == 0 -> "assistant"
                else -> "user"
            }
        } else role
    }
    // When the first pass found at most one distinct role, every position is overwritten with
    // strict alternation. Example: three messages all marked user give uniqueRoles {user}, so the
    // roles become assistant, user, assistant. A single message keeps its resolved role.
    if (uniqueRoles.size <= 1 && roles.size > 1) {
        roles = roles.mapIndexed { index, _ -> if (index % 2 == 0) "assistant" else "user" }
        warnings.add("Every message had the same sender; roles were alternated, starting with the character.")
    }
    // Pairs are role then text, in backup order.
    return roles.zip(raw.map { it.second }) to warnings
}

/**
 * Fetch a remote avatar and return it as a data: URL, or null when the request fails, the body is
 * empty or larger than 6 MiB. The MIME type comes from an image/ Content-Type, else from the URL.
 */
@OptIn(ExperimentalEncodingApi::class)
private suspend fun fetchAvatarAsDataUrl(client: HttpClient, url: String): String? = try {
    // Any exception from the request or from reading the body goes to the catch below and yields
    // null, the same as a failed fetch.
    val response = client.get(url)
    if (!response.status.isSuccess()) {
        null
    } else {
        val bytes = response.body<ByteArray>()
        if (bytes.isEmpty() || bytes.size > 6 * 1024 * 1024) {
            null
        } else {
            // Parameters such as charset are cut off at ';'. A missing header or a non-image type
            // falls back to guessing from the URL.
            val mime = response.headers[HttpHeaders.ContentType]
                ?.substringBefore(';')
                ?.trim()
                ?.lowercase()
                ?.takeIf { it.startsWith("image/") }
                ?: guessImageMime(url)
            val base64 = Base64.encode(bytes)
            "data:$mime;base64,$base64"
        }
    }
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    null
}

internal fun guessImageMime(url: String): String {
    val lower = url.substringBefore('?').substringBefore('#').lowercase()
    return when {
        lower.endsWith(".png") -> "image/png"
        lower.endsWith(".webp") -> "image/webp"
        lower.endsWith(".gif") -> "image/gif"
        else -> "image/jpeg"
    }
}

/**
 * For each file whose card field is an http(s) avatar URL (exporter-style backup), inline it as a
 * data: URL so the character card avatar is preserved. Files without a remote avatar URL (or whose
 * fetch fails) pass through unchanged.
 */
suspend fun enrichImportFilesWithAvatars(files: List<PickedTextFile>, client: HttpClient): List<PickedTextFile> =
    files.map { file ->
        try {
            // A leading byte-order mark is removed before parsing. Text that is not a JSON object
            // is returned untouched.
            val obj = importJson.parseToJsonElement(file.text.removePrefix("\uFEFF").trim()) as? JsonObject
                ?: return@map file
            val characterNode = objectOrNull(obj, "character")
            val target = characterNode ?: obj
            val existing = string(target, "avatar", "avatarDataUrl", "avatar_data_url", "imageDataUrl")
            // An avatar that is already an inline image needs no fetch.
            if (existing.startsWith("data:image/", ignoreCase = true)) return@map file
            // Direct http(s) avatar field (exporter-style).
            val url = existing.takeIf { it.startsWith("http://") || it.startsWith("https://") }
                // Fallback keys that may hold a remote image URL.
                ?: string(target, "avatarUrl", "avatar_url", "imageUrl", "image_url", "picture", "portrait", "image")
            // Nothing is fetched unless the avatar field or a fallback key holds an http(s) URL.
            if (!(url.startsWith("http://") || url.startsWith("https://"))) return@map file
            val dataUrl = fetchAvatarAsDataUrl(client, url) ?: return@map file
            // The fetched image is always written under avatar, the first key importBackupData
            // reads, so it outranks whichever key the URL came from. A remote URL already under
            // avatar is replaced.
            val updatedTarget = JsonObject(target + ("avatar" to JsonPrimitive(dataUrl)))
            val updatedRoot = if (characterNode != null) {
                JsonObject(obj + ("character" to updatedTarget))
            } else {
                updatedTarget
            }
            // Only changed files are re-encoded. The new text drops the byte-order mark and the
            // original formatting but keeps every other field.
            file.copy(text = importJson.encodeToString(JsonObject.serializer(), updatedRoot))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            file
        }
    }

/**
 * Normalizes names for matching: lowercase, drop straight and curly apostrophes, turn each run of
 * other characters that are not letters or digits into one space, then trim. For example "Miss
 * O’Brien!" and "miss obrien" both give "miss obrien", and "Zoë" gives "zoë".
 */
private fun normalizeCharacterName(value: String): String =
    value.trim().lowercase().replace(Regex("['\\u2019]"), "").replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

/**
 * Import a batch of backups one at a time, collecting per-file failures instead of aborting the
 * whole run. Reuses character matches found earlier in the batch so repeated names update one card.
 */
fun importBackupFilesData(
    repository: ZalleVikRepository,
    existingCharacters: List<CharacterCard>,
    files: List<PickedTextFile>
): BulkImportResult {
    val outcomes = mutableListOf<ImportOutcome>()
    val failures = mutableListOf<ImportFailure>()
    // A private mutable copy, so growing it during the batch leaves the caller's list unchanged.
    val knownCharacters = existingCharacters.toMutableList()

    for (file in files) {
        try {
            val outcome = importBackupData(repository, knownCharacters, file.text)
            outcomes.add(outcome)
            // The returned card replaces the entry with the same id, or is appended when new. This
            // way the next file's name lookup sees the merged or created card.
            val knownIndex = knownCharacters.indexOfFirst { it.id == outcome.character.id }
            if (knownIndex >= 0) {
                knownCharacters[knownIndex] = outcome.character
            } else {
                knownCharacters.add(outcome.character)
            }
        } catch (error: Exception) {
            // Any exception is caught, not only NativeImportError, and the loop moves on to the
            // next file.
            failures.add(ImportFailure(file.name, error.message ?: "Import failed."))
        }
    }

    return BulkImportResult(outcomes, failures)
}

/** Parse one backup blob and import it. Throws NativeImportError with a readable message. */
fun importBackupData(
    repository: ZalleVikRepository,
    existingCharacters: List<CharacterCard>,
    raw: String
): ImportOutcome {
    val trimmed = raw.removePrefix("\uFEFF").trim()
    if (trimmed.isBlank()) throw NativeImportError("Paste a backup JSON first.")

    val parsed = try {
        importJson.parseToJsonElement(trimmed)
    } catch (error: Exception) {
        throw NativeImportError("That isn't valid JSON: ${error.message ?: "parse error"}")
    }
    // Arrays and bare values are valid JSON but are rejected here.
    val root = parsed as? JsonObject ?: throw NativeImportError("The backup must be a JSON object.")

    // Without a character object, the root itself supplies the card fields.
    val characterNode = objectOrNull(root, "character") ?: root
    // The name comes from the card keys, then a few root keys, then a fixed placeholder, so
    // characterName is never blank.
    val characterName = string(characterNode, "name", "characterName", "character_name", "charName")
        .ifBlank { string(root, "characterName", "character_name", "name") }
        .ifBlank { "Imported character" }

    // Accepts an array of strings or one comma-separated string. For example "a, b,,c" gives [a,
    // b, c]. Non-string array items and any other shape give no tags.
    fun tagsFrom(element: JsonElement?): List<String> {
        val values = when (element) {
            is JsonArray -> element.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            is JsonPrimitive -> (element.contentOrNull ?: "").split(',')
            else -> return emptyList()
        }
        return values.map { it.trim() }.filter { it.isNotEmpty() }
    }
    val tags = tagsFrom(characterNode["tags"])

    val (messages, warnings) = extractMessages(root, characterName)

    // Only inline data:image values are kept. An http(s) URL here is dropped, which is why
    // enrichImportFilesWithAvatars must inline remote avatars beforehand.
    val avatarDataUrl = characterNode.let {
        val candidate = string(it, "avatar", "avatarDataUrl", "avatar_data_url", "imageDataUrl")
        if (candidate.startsWith("data:image/", ignoreCase = true)) candidate else ""
    }

    val importedTagline = string(characterNode, "tagline")
    val importedDescription = string(characterNode, "description", "characterDescription")
    val importedPersonality = string(characterNode, "personality", "characterPersonality")
    val importedScenario = string(characterNode, "scenario")
    // The card's first message is only used when the backup holds no messages.
    val importedFirstMessage = if (messages.isEmpty()) {
        string(characterNode, "first_message", "firstMessage", "first_mes", "greeting", "characterIntro")
    } else ""
    val importedExampleDialogue = string(characterNode, "example_dialogue", "mes_example")

    // Merge with an existing character of the same name, else create a new one (never duplicate).
    val existing = existingCharacters.firstOrNull {
        normalizeCharacterName(it.name) == normalizeCharacterName(characterName)
    }
    // On merge, each blank imported field keeps the existing value. Imported tags replace the old
    // ones as a whole and are never combined with them.
    val character = if (existing != null) {
        val merged = existing.copy(
            tagline = importedTagline.ifBlank { existing.tagline },
            description = importedDescription.ifBlank { existing.description },
            personality = importedPersonality.ifBlank { existing.personality },
            scenario = importedScenario.ifBlank { existing.scenario },
            firstMessage = importedFirstMessage.ifBlank { existing.firstMessage },
            exampleDialogue = importedExampleDialogue.ifBlank { existing.exampleDialogue },
            tags = if (tags.isNotEmpty()) tags else existing.tags,
            avatar = avatarDataUrl.ifBlank { existing.avatar }
        )
        // The card returned by the repository becomes the outcome's character, and the batch loop
        // records it.
        repository.updateCharacter(existing, merged)
    } else {
        // A new card gets a default tagline when none was imported. Other blank fields are stored
        // as empty strings.
        repository.createCharacter(
            characterName,
            tagline = importedTagline.ifBlank { "Imported from CrushOn" },
            description = importedDescription,
            personality = importedPersonality,
            scenario = importedScenario,
            firstMessage = importedFirstMessage,
            exampleDialogue = importedExampleDialogue,
            tags = tags,
            avatar = avatarDataUrl
        )
    }

    // With no messages, the result reports a card-only import with no chat id and zero messages.
    if (messages.isEmpty()) {
        return ImportOutcome("character", character, null, 0, warnings)
    }

    val memoryTitle = string(root, "title", "memoryTitle", "chatTitle")
    // The title falls back to the character name plus an imported suffix.
    val chat = repository.createChat(character, memoryTitle.ifBlank { "$characterName · imported" }, false)
    // Messages are added one at a time in backup order, after the chat exists.
    messages.forEach { (role, content) -> repository.addMessage(chat.id, role, content) }
    // The card is read again after the messages are added, and the earlier copy is used when the
    // lookup returns null.
    return ImportOutcome("chat", repository.getCharacter(character.id) ?: character, chat.id, messages.size, warnings)
}

/** The file's text as it should be imported, with a remote avatar URL inlined through the app's client. */
suspend fun PickedTextFile.normalizedImportText(app: AppState): String =
    enrichImportFilesWithAvatars(listOf(this), app.httpClient).single().text
