/*
 * Serializable document type whose empty defaults let decoding tolerate missing fields.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.Serializable

@Serializable
data class DocumentType(
    val kind: String = "",
    val label: String = "",
    val description: String = "",
)
