/*
 * Shows one consent row: a checkbox bound to a caller-owned analytics flag beside a bold title and
 * a smaller muted description. The row holds no state of its own; the MutableState passed in is
 * both read for the checkmark and written on toggle.
 */
package ru.dalnelin.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dalnelin.client.ui.theme.muted

@Composable
fun PrivacyAnalyticsRow(analytics: MutableState<Boolean>) {
  Row(
    modifier = Modifier.padding(10.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    // Writing straight into the shared state means anything else holding it, such as a
    // SaveSettingsAction, sees the toggle without a callback.
    Checkbox(checked = analytics.value, onCheckedChange = { analytics.value = it })
    // weight(1f) gives the text the width left over after the checkbox, so the long description
    // wraps instead of pushing the row wider.
    Column(modifier = Modifier.weight(1f).padding(start = 4.dp)) {
      Text(text = "Аналитические", fontWeight = FontWeight.Bold)
      Text(
        text = "Обезличенная статистика помогает улучшать экраны и мобильный сценарий.",
        color = muted,
        fontSize = 11.sp,
      )
    }
  }
}
