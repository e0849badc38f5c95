/*
 * The entries of the navigation back stack, and the tabs of the home shell.
 */
package com.zallevik.nativeapp

sealed interface Screen {
    data class Home(val tab: HomeTab) : Screen
    data class Chat(val id: String) : Screen
    data class CharacterDetail(val id: String) : Screen
    data class CharacterEditor(val id: String?) : Screen
}

enum class HomeTab(val label: String) {
    Chats("Chats"),
    Characters("Characters"),
    Sync("Sync"),
    Settings("Settings"),
}
