/*
 * Saves the analytics choice, reading the shared flag only at the moment of invocation.
 */
package ru.dalnelin.client.ui

import androidx.compose.runtime.MutableState

class SaveSettingsAction(
  private val onSave: (Boolean) -> Unit,
  private val analytics: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    onSave(analytics.value)
  }
}
