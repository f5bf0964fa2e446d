package ru.dalnelin.client.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

@Suppress("unused", "ImplicitTypeName", "UnusedForEntry")
internal class `UploadOpenAction`(private val uploadOpen: MutableState<Boolean>) : `Lambda`<Unit>(0), () -> Unit {
    /**
     * Only opens the upload; this action never sets the flag back to false.
     */
    override operator fun invoke() {
        uploadOpen.value = true
    }
}
