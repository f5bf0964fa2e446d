/*
 * Each call creates a new observable integer state for the page number, starting at 1.
 */
package ru.dalnelin.client.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

object DocumentUploadSheetPageNumber : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(1)
}
