package ru.dalnelin.client.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import ru.dalnelin.client.CaptchaActivity

/**
 * Checks the form fields that the action needs; on a fault only the validation text is set,
 * otherwise the action is remembered and CaptchaActivity is opened. Its token comes back as the
 * launcher's result. initialToken is the token of the link that opened the form (password reset).
 */
internal fun requestCaptcha(
    initialToken: String,
    captchaLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    validation: MutableState<String>,
    status: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    repeatPassword: MutableState<String>,
    offerAccepted: MutableState<Boolean>,
    personalDataAccepted: MutableState<Boolean>,
    privacyAccepted: MutableState<Boolean>,
    cookiesAccepted: MutableState<Boolean>,
    captchaAction: MutableState<CaptchaAction?>,
    action: CaptchaAction,
) {
    val needsEmail = action != CaptchaAction.ResetPassword
    val needsNewPassword = action == CaptchaAction.Register || action == CaptchaAction.ResetPassword
    val message = when {
        needsEmail && !EMAIL.matches(email.value.trim()) -> "Введите корректный e-mail."
        action == CaptchaAction.ResetPassword && initialToken.isBlank() -> "Ссылка для смены пароля недействительна."
        needsNewPassword && password.value.length < 8 -> "Пароль должен быть не короче 8 символов."
        needsNewPassword && password.value != repeatPassword.value -> "Пароли не совпадают."
        action == CaptchaAction.Register &&
            !(offerAccepted.value && personalDataAccepted.value && privacyAccepted.value && cookiesAccepted.value) ->
            "Примите обязательные соглашения."
        else -> ""
    }
    validation.value = message
    if (message.isNotEmpty()) return
    status.value = ""
    captchaAction.value = action
    captchaLauncher.launch(Intent(context, CaptchaActivity::class.java))
}

private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
