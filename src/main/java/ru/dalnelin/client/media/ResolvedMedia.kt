/*
 * Image URL, its cache version and a preview URL defaulting to url.
 */
package ru.dalnelin.client.media

data class ResolvedMedia(
    val url: String,
    val version: String = "",
    val previewUrl: String = url,
)
