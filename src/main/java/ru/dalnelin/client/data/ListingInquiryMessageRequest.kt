package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ListingInquiryMessageRequest(
    val body: String,
    @SerialName("request_id") val requestId: String,
)
