/*
 * Serializable request payload for creating an inquiry about a listing, sent with a captcha token.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three properties serialize under snake_case keys, while body keeps its property name as the key.
 */
@Serializable
internal data class CreateListingInquiryRequest(
  @SerialName("listing_id")
  val listingId: String,
  val body: String,
  @SerialName("request_id")
  val requestId: String,
  @SerialName("captcha_token")
  val captchaToken: String
)
