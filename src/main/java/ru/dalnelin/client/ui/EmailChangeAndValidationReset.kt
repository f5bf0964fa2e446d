/*
 * A String callback that stores each new email in shared state and then sets the validation state
 * to an empty string.
 */
package ru.dalnelin.client.ui

import androidx.compose.runtime.MutableState

internal class EmailChangeAndValidationReset(
    private val email: MutableState<String>,
    private val validation: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        email.value = value
        validation.value = ""
    }
}
