/*
 * Invoking it sets the given completion flag to true; it never sets it back to false.
 */
package ru.dalnelin.client.ui

import androidx.compose.runtime.MutableState

class MarkBundleCompleteAction(private val bundleComplete: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        bundleComplete.value = true
    }
}
