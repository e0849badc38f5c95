/*
 * Supplies the desktop UpdateInstaller, created once and kept across recompositions.
 */
package com.zallevik.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberUpdateInstaller(): UpdateInstaller = remember { DesktopUpdateInstaller() }
