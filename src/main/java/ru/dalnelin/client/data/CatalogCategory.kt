/*
 * Holds one catalog category decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * menu fields.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to defaults: empty text, menu order zero, shown in menu.
 */
@Serializable
data class CatalogCategory(
    val id: String = "",
    val code: String = "",
    val name: String = "",
    val description: String = "",
    @SerialName("default_rental_type_key") val defaultRentalTypeKey: String = "",
    @SerialName("menu_label") val menuLabel: String = "",
    @SerialName("show_in_menu") val showInMenu: Boolean = true,
    @SerialName("menu_order") val menuOrder: Int = 0,
)
