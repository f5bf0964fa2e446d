/*
 * Each call creates a new observable string state for the participant id, starting empty.
 */
package ru.dalnelin.client.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object DocumentUploadSheetParticipantId : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
