/*
 * Serializable label-value pair; missing fields decode as empty strings.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.Serializable

@Serializable
data class ListingSpec(val label: String = "", val value: String = "")
