/*
 * Renders the dashboard's quick-actions block: a bold heading over a full-width row of three
 * equal-width QuickAction buttons. The holder keeps only the onSection callback and gives it to a
 * separate click object for each button, so every tap reaches the caller through that one
 * callback.
 */
package ru.dalnelin.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class DashboardActionsItem(
    private val onSection: (ClientSection) -> Unit
) {
    // Dashboard list item: title plus a row of three quick actions
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(
            text = "Быстрые действия",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        // Each child's weight(1f) splits the width left after the two 10 dp gaps into three equal
        // shares. Top alignment keeps buttons whose labels wrap to different heights level at
        // their top edges.
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // remember keyed on onSection keeps the same click object across recompositions and
            // builds a new one only when the callback instance changes.
            QuickAction(
                "Найти объект",
                Icons.Default.Search,
                Modifier.weight(1f),
                remember(onSection) { SearchObjectClick(onSection) }
            )
            QuickAction(
                "Мои заявки",
                Icons.Default.ListAlt,
                Modifier.weight(1f),
                remember(onSection) { MyRequestsClick(onSection) }
            )
            QuickAction(
                "Документы",
                Icons.Default.UploadFile,
                Modifier.weight(1f),
                remember(onSection) { DocumentsClick(onSection) }
            )
        }
    }
}
