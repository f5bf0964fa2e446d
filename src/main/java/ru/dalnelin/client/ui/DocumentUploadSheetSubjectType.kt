/*
 * Each call creates a new observable string state for the subject type, preset to
 * "account_holder".
 */
package ru.dalnelin.client.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object DocumentUploadSheetSubjectType : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("account_holder")
}
