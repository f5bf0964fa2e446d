/*
 * Writes each Boolean it is invoked with straight into the shared marketing-accepted Compose
 * state.
 */
package ru.dalnelin.client.ui

import androidx.compose.runtime.MutableState

internal class MarketingAcceptedToggle(private val marketingAccepted: MutableState<Boolean>) :
    Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        marketingAccepted.value = value
    }
}
