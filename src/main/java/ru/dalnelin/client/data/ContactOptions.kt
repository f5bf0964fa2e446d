/*
 * Holds contact settings for kotlinx.serialization: chat and phone switches, contact strings, and
 * required documents with a flag saying whether they were configured.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode as false or empty, and the
 * snake_case keys map through SerialName.
 */
@Serializable
data class ContactOptions(
    @SerialName("chat_enabled")
    val chatEnabled: Boolean = false,
    @SerialName("phone_enabled")
    val phoneEnabled: Boolean = false,
    val phone: String = "",
    val telegram: String = "",
    val whatsapp: String = "",
    val max: String = "",
    @SerialName("required_documents")
    val requiredDocuments: List<String> = emptyList(),
    @SerialName("document_requirements_configured")
    val documentRequirementsConfigured: Boolean = false,
)
