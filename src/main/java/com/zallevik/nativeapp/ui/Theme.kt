/*
 * The app's colours, and the initial avatar shown when a character has no picture.
 */
package com.zallevik.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

val appBackground = Color(0xFF16121F)
val zalleVikText = Color(0xFFF3EEFF)
val zalleVikAccent = Color(0xFF7C5CC4)

/** A coloured circle holding the first letter of [name]; the colour follows the name. */
@Composable
fun InitialAvatar(name: String, size: Dp, modifier: Modifier = Modifier) {
    val palette = listOf(0xFF7C5CC4, 0xFF2E7D6B, 0xFFB5543C, 0xFF3A6EA5, 0xFF8E3B7A)
    val color = Color(palette[(name.hashCode() and 0x7fffffff) % palette.size])
    Box(modifier.size(size).background(color, CircleShape), contentAlignment = Alignment.Center) {
        Text(
            text = name.trim().take(1).uppercase().ifBlank { "?" },
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = (size.value * 0.42f).sp,
        )
    }
}
