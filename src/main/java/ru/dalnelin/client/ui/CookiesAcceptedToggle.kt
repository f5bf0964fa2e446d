/*
 * Writes each Boolean it is invoked with straight into the shared cookies-accepted Compose state.
 */
package ru.dalnelin.client.ui

import androidx.compose.runtime.MutableState

internal class CookiesAcceptedToggle(private val cookiesAccepted: MutableState<Boolean>) :
    Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        cookiesAccepted.value = value
    }
}
