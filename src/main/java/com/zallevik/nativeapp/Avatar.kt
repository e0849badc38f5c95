/*
 * Shows a character's portrait, cropped into a circle, once the avatar string decodes into a
 * bitmap, and shows InitialAvatar with the name otherwise. produceState is keyed on avatar, so
 * decoding restarts whenever the avatar string changes.
 */
package com.zallevik.nativeapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zallevik.nativeapp.ui.InitialAvatar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CharacterAvatar(name: String, avatar: String?, size: Dp = 46.dp, modifier: Modifier = Modifier) {
    // Decode the avatar off the main thread; fall back to the initials avatar until it is ready or if there is none.
    val bitmap by produceState<ImageBitmap?>(initialValue = null, avatar) {
        // A null or blank avatar skips decoding and yields null, and so does a null result from
        // loadAvatarBitmap, so the initials stay on screen.
        value = if (avatar.isNullOrBlank()) null else withContext(Dispatchers.Default) { loadAvatarBitmap(avatar) }
    }
    // Copied into a local because a delegated property cannot be smart-cast to non-null.
    val image = bitmap
    if (image == null) {
        InitialAvatar(name, size, modifier)
    } else {
        // Size is applied before clip so the circle matches the requested size, and Crop fills the
        // circle without empty bands.
        Image(image, contentDescription = name, modifier = modifier.size(size).clip(CircleShape), contentScale = ContentScale.Crop)
    }
}
