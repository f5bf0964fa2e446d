/*
 * A no-argument callback that switches the shared mode state to AuthMode.Login and sets both
 * password states to empty strings, so neither entered password is kept after the switch.
 */
package ru.dalnelin.client.ui

import androidx.compose.runtime.MutableState

internal class LoginModeAndPasswordReset(
    private val mode: MutableState<AuthMode>,
    private val password: MutableState<String>,
    private val repeatPassword: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        mode.value = AuthMode.Login
        password.value = ""
        repeatPassword.value = ""
    }
}
