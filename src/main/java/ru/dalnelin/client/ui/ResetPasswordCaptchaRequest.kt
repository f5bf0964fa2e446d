/*
 * Wraps requestCaptcha as a no-argument callback bound to CaptchaAction.ResetPassword. The
 * constructor captures the initial token, the activity-result launcher, a Context and the form's
 * state holders, and invoke hands every one of them on unchanged, by name.
 */
package ru.dalnelin.client.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal class ResetPasswordCaptchaRequest(
    private val initialToken: String,
    private val captchaLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val validation: MutableState<String>,
    private val status: MutableState<String>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val repeatPassword: MutableState<String>,
    private val offerAccepted: MutableState<Boolean>,
    private val personalDataAccepted: MutableState<Boolean>,
    private val privacyAccepted: MutableState<Boolean>,
    private val cookiesAccepted: MutableState<Boolean>,
    private val captchaAction: MutableState<CaptchaAction?>,
) : Function0<Unit> {
    override fun invoke() {
        // Holders rather than values are passed, so requestCaptcha acts on the form as it is when
        // this callback fires, not when it was created; apart from the ResetPassword action, the
        // arguments match those of the other captcha request classes.
        requestCaptcha(
            initialToken = initialToken,
            captchaLauncher = captchaLauncher,
            context = context,
            validation = validation,
            status = status,
            email = email,
            password = password,
            repeatPassword = repeatPassword,
            offerAccepted = offerAccepted,
            personalDataAccepted = personalDataAccepted,
            privacyAccepted = privacyAccepted,
            cookiesAccepted = cookiesAccepted,
            captchaAction = captchaAction,
            action = CaptchaAction.ResetPassword,
        )
    }
}
