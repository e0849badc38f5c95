/*
 * Decodes avatar strings into Compose bitmaps: a data:image URL or a path to an image file.
 */
package com.zallevik.nativeapp

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import java.util.Base64
import org.jetbrains.skia.Image

/** Decodes a base64 data:image URL, or returns null when it is not one or the bytes are no image. */
fun decodeImageDataUrl(dataUrl: String): ImageBitmap? = runCatching {
    if (!dataUrl.startsWith("data:image/", ignoreCase = true) || !dataUrl.contains(";base64,")) return null
    val bytes = Base64.getMimeDecoder().decode(dataUrl.substringAfter(";base64,"))
    Image.makeFromEncoded(bytes).toComposeImageBitmap()
}.getOrNull()

/** Loads an avatar from a data URL or an image file path, or null when it cannot be decoded. */
fun loadAvatarBitmap(avatar: String): ImageBitmap? =
    if (avatar.startsWith("data:", ignoreCase = true)) decodeImageDataUrl(avatar)
    else runCatching { Image.makeFromEncoded(File(avatar).readBytes()).toComposeImageBitmap() }.getOrNull()
