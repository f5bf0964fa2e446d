/*
 * Turns raw media paths from listing data into absolute URLs, adding a version query parameter to
 * media endpoints. primary picks one cover image per listing and gallery lists all images; both
 * sort media by primary flag, then id, and fall back to listing-level fields when media entries
 * are empty or blank.
 */
package ru.dalnelin.client.media

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import ru.dalnelin.client.data.Listing
import ru.dalnelin.client.data.ListingMedia

object MediaUrlResolver {
    fun absolute(raw: String, version: String = "", apiBaseUrl: String): String {
        val absolute = when {
            raw.startsWith("https://") || raw.startsWith("http://") -> raw
            raw.startsWith('/') -> "${apiBaseUrl.trimEnd(*charArrayOf())}$raw"
            raw.isNotBlank() -> "${apiBaseUrl.trimEnd(*charArrayOf())}/$raw"
            else -> ""
        }
        // Blank input or a missing version leaves the URL unchanged.
        if (absolute.isBlank() || version.isBlank()) return absolute
        // Strings that OkHttp cannot parse are returned without a version.
        val url = absolute.toHttpUrlOrNull() ?: return absolute
        // Only media endpoints carry the version as a query parameter.
        if (!url.encodedPath.startsWith("/v1/media/")) return absolute
        if (url.queryParameter("") == version) return absolute
        // Replaces any existing value of the parameter with the version, trimmed and cut to 96
        // characters.
        return url.newBuilder().setQueryParameter("", version.trim().take(96)).build().toString()
    }

    fun primary(listing: Listing, apiBaseUrl: String): ResolvedMedia {
        // Primary media sort first, then ascending id; an empty media list gives null.
        val media = listing.media.sortedWith(compareByDescending<ListingMedia> { it.isPrimary }.thenBy { it.id }).firstOrNull()
        // Fallback order: media thumbnail, listing img, media url, first listing image.
        val raw = media?.thumbnailUrl.orEmpty().ifBlank { listing.img }.ifBlank { media?.url.orEmpty() }.ifBlank { listing.images.firstOrNull().orEmpty() }
        val version = media?.updatedAt.orEmpty().ifBlank { media?.id.orEmpty() }.ifBlank { listing.updatedAt }.ifBlank { listing.listingId }.ifBlank { listing.id }
        return ResolvedMedia(absolute(raw, version, apiBaseUrl), version)
    }

    fun gallery(listing: Listing, apiBaseUrl: String): List<ResolvedMedia> {
        val media = listing.media
            .sortedWith(compareByDescending<ListingMedia> { it.isPrimary }.thenBy { it.id })
            .map { item ->
                val version = item.updatedAt.ifBlank { item.id }.ifBlank { listing.updatedAt }
                ResolvedMedia(
                    absolute(item.url.ifBlank { item.thumbnailUrl }, version, apiBaseUrl),
                    version,
                    absolute(item.thumbnailUrl.ifBlank { item.url }, version, apiBaseUrl)
                )
            }
            .filter { it.url.isNotBlank() }
        // distinctBy keeps the first of each URL, so the primary entry survives duplicates.
        if (media.isNotEmpty()) return media.distinctBy { it.url }

        // Reached only when no media entry yields a non-blank URL.
        val version = listing.updatedAt.ifBlank { listing.listingId }.ifBlank { listing.id }
        return listing.images
            .map { ResolvedMedia(absolute(it, version, apiBaseUrl), version) }
            .filter { it.url.isNotBlank() }
            .distinctBy { it.url }
    }
}
