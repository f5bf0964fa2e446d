/*
 * Joins a URI path and an optional fragment into one route string.
 */
package ru.dalnelin.client

fun buildClientPath(path: String, fragment: String): String {
    // A path without a leading slash, including an empty one, gives an empty route.
    if (!path.startsWith('/')) return ""
    return if (fragment.isBlank()) path else "$path#$fragment"
}
