/*
 * Each call creates a new observable state holding a freshly generated random UUID string.
 */
package ru.dalnelin.client.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.UUID

object DocumentUploadSheetBundleId : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf(UUID.randomUUID().toString())
}
