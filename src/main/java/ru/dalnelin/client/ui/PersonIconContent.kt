package ru.dalnelin.client.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.dalnelin.client.ui.theme.aqua

@Composable
internal fun PersonIconContent() {
    // Same padding and tint as the person icon in DalnelinCardRowContent; screen readers skip it.
    Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.padding(12.dp), tint = aqua)
}
