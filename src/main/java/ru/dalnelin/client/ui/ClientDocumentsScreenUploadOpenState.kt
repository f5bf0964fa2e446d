/*
 * Supplies a new Compose Boolean state for the upload-open flag, starting false on every call.
 */
package ru.dalnelin.client.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ClientDocumentsScreenUploadOpenState : () -> MutableState<Boolean> {
  override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
