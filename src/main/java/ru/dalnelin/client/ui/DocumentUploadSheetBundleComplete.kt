/*
 * Each call creates a new observable completion flag, starting false; MarkBundleCompleteAction
 * sets it true.
 */
package ru.dalnelin.client.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object DocumentUploadSheetBundleComplete : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
