/*
 * The "latest release" JSON of the update server, and one asset of it.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class ReleaseInfo(
    val tag_name: String,
    val body: String = "",
    val assets: List<ReleaseAsset> = emptyList(),
)

@Serializable
data class ReleaseAsset(val name: String, val browser_download_url: String)
