/*
 * Dismiss callback that sets the shared open flag to false, so the date dialog closes and no value
 * is reported.
 */
package ru.dalnelin.client.ui

import androidx.compose.runtime.MutableState

internal class DateFieldClose(private val open: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        open.value = false
    }
}
