package ru.dalnelin.client.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

@Suppress("unused")
internal class `DateFieldClose`(private val openDelegate: MutableState<Boolean>) : Lambda<Unit>(0), () -> Unit  {
    /**
     * Dismisses without calling onChange, so the field keeps its previous value.
     */
    override operator fun invoke() {
        openDelegate.value = false
    }
}
