/*
 * Shows a document's status as a small bold text badge whose label and colour both come from that
 * status. The class is itself a composable lambda, so a caller renders the badge by invoking it
 * inside a composition.
 */
package ru.dalnelin.client.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dalnelin.client.data.ClientDocument

class DocumentStatusBadge(private val document: ClientDocument) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val label = documentStatusLabel(document.status)
        val color = documentStatusColor(document.status)
        Text(
            label,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
            color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold
        )
    }
}
