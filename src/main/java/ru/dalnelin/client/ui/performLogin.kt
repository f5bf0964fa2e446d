/*
 * Signs in via the repository; on success it closes the support socket, clears login fields and
 * reruns bootstrap.
 */
package ru.dalnelin.client.ui

import kotlinx.coroutines.flow.update

internal suspend fun DalnelinViewModel.performLogin(email: String, password: String, captchaToken: String) {
    // Checked before busy is set, so rejected input sends no request.
    if (!email.contains('@') || password.isBlank() || captchaToken.isBlank()) {
        fail("Введите e-mail, пароль и пройдите SmartCaptcha.")
        return
    }
    // Clears messages left from an earlier attempt.
    _state.update { it.copy(busy = true, error = "", notice = "") }
    val result = runCatching { repository.login(email, password, captchaToken) }
    if (result.isSuccess) {
        closeSupportSocket()
        _state.update {
            it.copy(
                authenticated = true,
                sessionChecked = true,
                busy = false,
                captchaToken = null,
                recoveryRequired = false,
                password = "",
            )
        }
        bootstrap()
    }
    // Runs only on failure; exceptionOrNull is null after success.
    result.exceptionOrNull()?.let { _state.update { s -> s.copy(busy = false, error = friendly(it)) } }
}
