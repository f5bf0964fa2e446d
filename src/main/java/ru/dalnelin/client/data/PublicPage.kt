/*
 * Describes one public page for kotlinx.serialization, with footer placement fields read from
 * snake_case keys.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes, and status then
 * becomes published.
 */
@Serializable
data class PublicPage(
    val id: String = "",
    val slug: String = "",
    val title: String = "",
    val summary: String = "",
    val content: String = "",
    val status: String = "published",
    @SerialName("show_in_footer") val showInFooter: Boolean = false,
    @SerialName("footer_group") val footerGroup: String = "",
    @SerialName("footer_order") val footerOrder: Int = 0,
    @SerialName("updated_at") val updatedAt: String = ""
)
