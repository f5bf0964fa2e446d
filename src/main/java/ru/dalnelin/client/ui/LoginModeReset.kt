/*
 * A no-argument callback that only sets the shared mode state to AuthMode.Login.
 */
package ru.dalnelin.client.ui

import androidx.compose.runtime.MutableState

internal class LoginModeReset(private val mode: MutableState<AuthMode>) : Function0<Unit> {
    override fun invoke() {
        mode.value = AuthMode.Login
    }
}
