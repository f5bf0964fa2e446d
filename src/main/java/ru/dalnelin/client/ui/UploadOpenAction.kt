/*
 * Callback that sets the shared uploadOpen flag to true. Repeated calls leave the flag true.
 */
package ru.dalnelin.client.ui

import androidx.compose.runtime.MutableState

internal class UploadOpenAction(private val uploadOpen: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        uploadOpen.value = true
    }
}
