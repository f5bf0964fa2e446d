/*
 * Pairs the created inquiry conversation with its guest access token, read from the snake_case key
 * guest_access_token.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ListingInquiryCreated(
    val conversation: ListingInquiry = ListingInquiry(),
    @SerialName("guest_access_token")
    val guestAccessToken: String = "",
)
