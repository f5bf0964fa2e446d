/*
 * Draws one card row inside a Column: a rounded, faintly tinted tile with a person icon, a bold
 * title over a smaller muted caption, and a trailing arrow. As a ColumnScope extension it can only
 * be called from a Column's content, and it holds no state or callbacks.
 */
package ru.dalnelin.client.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dalnelin.client.ui.theme.aqua
import ru.dalnelin.client.ui.theme.muted

@Composable
internal fun ColumnScope.DalnelinCardRowContent() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The tile's background is the same blue at 15% alpha, so it reads as a light wash behind
        // the aqua icon.
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = Color(0xFF79AFFF).copy(alpha = 0.15f)
        ) {
            Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.padding(12.dp), tint = aqua)
        }
        // weight(1f) gives the text all width left after the fixed tile and arrow, which pushes
        // the arrow to the row's end.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 13.dp)) {
            Text("Документы и участники", fontWeight = FontWeight.Bold)
            Text("Паспорта, права и пакеты документов по заявкам.", color = muted, fontSize = 12.sp)
        }
        // A null contentDescription makes this arrow decorative, so screen readers skip it.
        Icon(Icons.Default.ArrowForward, contentDescription = null, tint = muted)
    }
}
