/*
 * Enumerates five account actions, from login to password reset, for captcha handling.
 */
package ru.dalnelin.client.ui

enum class CaptchaAction {
    Login,
    Register,
    ResendVerification,
    RequestRecovery,
    ResetPassword
}
