/*
 * A plain, non-serializable pair of a file's name and its full text.
 */
package com.zallevik.nativeapp

data class PickedTextFile(
    val name: String,
    val text: String
)
