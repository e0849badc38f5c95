/*
 * Version comparison for release tags, and resolving a release asset link against the update URL.
 */
package com.zallevik.nativeapp

import java.net.URI

/** True when [candidate] (for example "v0.3.0") is a later version than [current] ("0.2.8"). */
fun isNewerVersion(candidate: String, current: String): Boolean {
    fun parts(value: String) = value.trim().removePrefix("v").removePrefix("V")
        .substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
    val a = parts(candidate)
    val b = parts(current)
    for (i in 0 until maxOf(a.size, b.size)) {
        val x = a.getOrElse(i) { 0 }
        val y = b.getOrElse(i) { 0 }
        if (x != y) return x > y
    }
    return false
}

/** An absolute link is kept; a relative one is resolved against [updateUrl]. */
fun absoluteUpdateUrl(url: String, updateUrl: String): String =
    if (url.startsWith("http://") || url.startsWith("https://")) url
    else runCatching { URI(updateUrl).resolve(url).toString() }.getOrDefault(url)
