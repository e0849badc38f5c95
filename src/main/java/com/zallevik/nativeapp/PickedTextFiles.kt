/*
 * Reads each file's whole text into PickedTextFile values, ordered by file name.
 */
package com.zallevik.nativeapp

import java.io.File

fun sortedPickedTextFiles(
    files: List<File>,
): List<PickedTextFile> {
    return files
        .sortedBy { it.name }
        .map { file -> PickedTextFile(file.name, file.readText()) }
}
