/*
 * Wraps requestCaptcha as a no-argument callback bound to CaptchaAction.Register. The constructor
 * captures the initial token, the activity-result launcher, a Context and the form's state
 * holders, and invoke passes every one of them through unchanged, by name.
 */
package ru.dalnelin.client.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal class RegisterCaptchaRequest(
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
        // Because the holders themselves are passed rather than their values, requestCaptcha sees
        // the email, passwords and consent flags as they stand at the moment of the call; the
        // fixed Register action is the only argument this class adds.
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
            action = CaptchaAction.Register,
        )
    }
}
