/*
 * Holds finance totals that kotlinx.serialization reads from snake_case JSON keys into camelCase
 * Kotlin properties.
 */
package ru.dalnelin.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to zero, so a key missing from the input decodes as zero.
 */
@Serializable
data class FinanceSummary(
    @SerialName("total_booked") val totalBooked: Long = 0,
    @SerialName("total_paid") val totalPaid: Long = 0,
    @SerialName("awaiting_payment") val awaitingPayment: Long = 0,
    @SerialName("deposit_reserved") val depositReserved: Long = 0,
    @SerialName("active_partner_count") val activePartnerCount: Int = 0,
)
