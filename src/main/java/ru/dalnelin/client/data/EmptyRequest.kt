/*
 * Serializable request body whose one field has a default, so it builds without arguments.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.Serializable

@Serializable
internal data class EmptyRequest(
    val unused: String = "",
)
