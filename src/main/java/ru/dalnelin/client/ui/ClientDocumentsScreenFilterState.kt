/*
 * Supplies a new Compose string state for the documents filter, starting at "all" on every call.
 */
package ru.dalnelin.client.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ClientDocumentsScreenFilterState : () -> MutableState<String> {
  override fun invoke(): MutableState<String> = mutableStateOf("all")
}
