/*
 * Confirm callback for the date dialog: it passes the picked day to onChange as an ISO yyyy-MM-dd
 * string, then closes the dialog.
 */
package ru.dalnelin.client.ui

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.ZoneOffset

internal class DateFieldConfirm(
    private val picker: DatePickerState,
    private val onChange: (String) -> Unit,
    private val open: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        // If nothing is selected, onChange is skipped but the dialog still closes. The millis are
        // read in UTC, so the local device zone cannot move the day.
        picker.selectedDateMillis?.let { millis ->
            onChange(
                Instant.ofEpochMilli(millis)
                    .atZone(ZoneOffset.UTC)
                    .toLocalDate()
                    .toString()
            )
        }
        open.value = false
    }
}
