/*
 * Enumerates authentication screen states, from login through password reset and email
 * verification.
 */
package ru.dalnelin.client.ui

enum class AuthMode {
    Login, Register, PendingEmail, ForgotPassword, RecoverySent,
    ResetPassword, ResetComplete, VerifyEmail, VerifyComplete
}
