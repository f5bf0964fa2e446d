/*
 * Calls the save callback with false, declining analytics whatever the checkbox shows.
 */
package ru.dalnelin.client.ui

class RejectAnalyticsAction(private val onSave: (Boolean) -> Unit) : () -> Unit {
  override fun invoke() {
    onSave(false)
  }
}
