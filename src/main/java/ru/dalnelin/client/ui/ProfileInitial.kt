/*
 * Draws the user's initial as large bold text, taken from the full name or, failing that, the
 * email.
 */
package ru.dalnelin.client.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import ru.dalnelin.client.data.AuthUser
import ru.dalnelin.client.ui.theme.deepOcean

@Composable
fun ProfileInitial(user: AuthUser) {
  // isBlank treats a whitespace-only name such as "  " as missing, so the email supplies the
  // letter instead.
  val source = if (user.fullName.isBlank()) user.email else user.fullName
  // take(1) yields an empty string rather than throwing when the source is empty; Locale.ROOT
  // keeps the uppercasing independent of device locale.
  Text(
    text = source.take(1).uppercase(Locale.ROOT),
    modifier = Modifier.padding(17.dp),
    color = deepOcean,
    fontSize = 22.sp,
    fontWeight = FontWeight.Bold,
  )
}
