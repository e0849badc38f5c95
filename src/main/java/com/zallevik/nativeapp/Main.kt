/*
 * Starts the ZalleVik window: opens the store and the HTTP client, builds the app state on the
 * window's coroutine scope, and shows ZalleVikAppContent in a Material theme that follows the
 * saved font scale and high-contrast settings. Closing the window stops the app's servers.
 */
package com.zallevik.nativeapp

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.zallevik.nativeapp.db.ZalleVikDb

fun main() {
    val httpClient = createPlatformHttpClient()
    val db = ZalleVikDb(createSqlDriver())
    // ZALLEVIK_DEBUG_IMPORT=1 keeps the import dialog open with each file's warnings and counts.
    val debugImport = System.getenv("ZALLEVIK_DEBUG_IMPORT") == "1"
    application {
        val scope = rememberCoroutineScope()
        val updateInstaller = rememberUpdateInstaller()
        val app = remember {
            AppState(ZalleVikRepository(db), SettingsRepository(db), OllamaClient(httpClient), httpClient, updateInstaller, scope)
        }
        val backStack = remember { mutableStateListOf<Screen>() }
        val pickerOpen = remember { mutableStateOf(false) }
        val importOpen = remember { mutableStateOf(false) }
        Window(
            onCloseRequest = {
                app.dispose()
                exitApplication()
            },
            title = "ZalleVik",
            state = rememberWindowState(width = 1000.dp, height = 760.dp),
        ) {
            val settings = app.settings
            val colors = if (settings?.highContrast == true) {
                darkColorScheme(
                    primary = Color(0xFFFFE066),
                    onPrimary = Color.Black,
                    background = Color.Black,
                    surface = Color.Black,
                    onSurface = Color.White,
                    onBackground = Color.White,
                    surfaceVariant = Color(0xFF202020),
                    onSurfaceVariant = Color.White,
                )
            } else {
                darkColorScheme(primary = Color(0xFFB9A2F0), onPrimary = Color(0xFF21123F))
            }
            val density = LocalDensity.current
            CompositionLocalProvider(LocalDensity provides Density(density.density, settings?.fontScale ?: 1f)) {
                MaterialTheme(colorScheme = colors) {
                    ZalleVikAppContent(app, backStack, debugImport, pickerOpen, importOpen)
                }
            }
        }
    }
}
