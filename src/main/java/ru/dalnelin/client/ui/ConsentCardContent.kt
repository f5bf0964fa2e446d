/*
 * Lays out one consent card inside a column: a header row with a tinted circular badge, the
 * consent's label and its status, then a row of two equal-width buttons. The caller supplies the
 * label map, the busy flag and the accept callback. The card only reads consent and reports taps
 * through the click objects it builds.
 */
package ru.dalnelin.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dalnelin.client.data.ConsentPreference
import ru.dalnelin.client.ui.theme.aqua
import ru.dalnelin.client.ui.theme.gold
import ru.dalnelin.client.ui.theme.muted

@Composable
internal fun ColumnScope.ConsentCardContent(
    consent: ConsentPreference,
    labels: Map<String, String>,
    busy: Boolean,
    onAccept: (String) -> Unit,
    uriHandler: UriHandler
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Badge tint follows consent.accepted: aqua at 16% alpha once accepted, gold at 13% alpha
        // otherwise.
        Surface(
            shape = CircleShape,
            color = if (consent.accepted) {
                aqua.copy(alpha = 0.16f)
            } else {
                gold.copy(alpha = 0.13f)
            }
        ) {
            ConsentCardSurfaceContent(consent)
        }
        // weight(1f) lets the text column take whatever width the badge leaves in the row.
        Column(
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp)
        ) {
            // Falls back to the raw code when labels has no entry for it, so an unmapped code "X"
            // is shown as "X".
            Text(
                labels[consent.code] ?: consent.code,
                fontWeight = FontWeight.SemiBold
            )
            // Only the accepted branch appends consent.version; the other branch shows a fixed
            // prompt.
            Text(
                if (consent.accepted) "Принято · версия " + consent.version else "Требуется подтверждение",
                color = muted,
                fontSize = 12.sp
            )
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        OutlinedButton(
            onClick = OpenConsentDocumentAction(uriHandler, consent),
            modifier = Modifier.weight(1f)
        ) {
            ConsentDocumentLabel()
        }
        // remember keyed on onAccept and consent keeps one click object across recompositions
        // until either key changes. The button is disabled once the consent is accepted or while
        // busy is true.
        Button(
            onClick = remember(onAccept, consent) { AcceptConsentAction(onAccept, consent) },
            modifier = Modifier.weight(1f),
            enabled = !consent.accepted && !busy
        ) {
            ConsentButtonLabel(consent)
        }
    }
}
