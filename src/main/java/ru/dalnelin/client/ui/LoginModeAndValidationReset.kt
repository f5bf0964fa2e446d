/*
 * A no-argument callback that sets the shared mode to AuthMode.Login and then sets the validation
 * state to an empty string.
 */
package ru.dalnelin.client.ui

import androidx.compose.runtime.MutableState

internal class LoginModeAndValidationReset(
    private val mode: MutableState<AuthMode>,
    private val validation: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        mode.value = AuthMode.Login
        validation.value = ""
    }
}
