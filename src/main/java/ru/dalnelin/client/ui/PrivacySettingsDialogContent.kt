/*
 * Renders the privacy settings dialog body as a composable object. Its fields are captured at
 * construction and read on each call of invoke. The shared analytics MutableState drives the look
 * of the analytics card, and is passed to toggleAnalyticsAction on a card tap and to
 * SaveSettingsAction on save. The action objects for the links and the bottom buttons are built
 * inside the click lambdas and invoked at once. The close button appears only when
 * choiceAlreadyMade is true.
 */
package ru.dalnelin.client.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dalnelin.client.ui.theme.aqua
import ru.dalnelin.client.ui.theme.border
import ru.dalnelin.client.ui.theme.deepOcean
import ru.dalnelin.client.ui.theme.muted

internal class PrivacySettingsDialogContent(
    private val analytics: MutableState<Boolean>,
    private val choiceAlreadyMade: Boolean,
    private val onDismiss: () -> Unit,
    private val uriHandler: UriHandler,
    private val onSave: (Boolean) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(13.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = CircleShape, color = aqua.copy(alpha = .14f)) {
                    PrivacyIcon()
                }

                // weight(1f) gives the title column all width left after the icon, which pushes
                // any close button to the row's end.
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(
                        "Настройки приватности",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text("Ваш выбор под контролем", color = aqua, fontSize = 11.sp)
                }

                // When choiceAlreadyMade is false the header shows no close button, so the bottom
                // buttons are the only controls in this content that leave the dialog.
                if (choiceAlreadyMade) {
                    IconButton(onClick = onDismiss) {
                        CloseIcon()
                    }
                }
            }

            Text(
                "В приложении нет браузерных cookies. "
                    + "Необходимое локальное хранилище используется только для входа, "
                    + "избранного и продолжения чата. Аналитику можно разрешить отдельно "
                    + "— по умолчанию она выключена.",
                color = muted,
                fontSize = 13.sp
            )

            Surface(
                shape = RoundedCornerShape(18.dp),
                color = deepOcean.copy(alpha = .65f),
                border = BorderStroke(1.dp, border)
            ) {
                InfoSurfaceContent()
            }

            // The card is drawn as an on/off state. When it is true, it uses a 0.09 aqua fill and
            // a 0.35 aqua border. When it is false, it takes the same 0.65 deepOcean fill and
            // theme border as the info card above.
            Surface(
                modifier = Modifier.fillMaxWidth().clickable { toggleAnalyticsAction(analytics) },
                shape = RoundedCornerShape(18.dp),
                color = if (analytics.value) aqua.copy(alpha = .09f) else deepOcean.copy(alpha = .65f),
                border = BorderStroke(1.dp, if (analytics.value) aqua.copy(alpha = .35f) else border)
            ) {
                PrivacyAnalyticsRow(analytics)
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each click builds a fresh action from the current uriHandler and calls it at
                // once, so nothing is cached between clicks.
                TextButton(
                    onClick = {
                        PrivacyPolicyPdfAction(uriHandler)()
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    PolicyButtonLabel()
                }

                TextButton(
                    onClick = {
                        CookiesPdfAction(uriHandler)()
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    CookiesButtonLabel()
                }
            }

            // Both buttons use weight(1f), so they split the width equally at a fixed 50dp height.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Reject gets only onSave and never reads the analytics state. Save also receives
                // analytics, so the current toggle value is available to it.
                OutlinedButton(
                    onClick = { RejectAnalyticsAction(onSave)() },
                    modifier = Modifier.weight(1f).height(50.dp)
                ) {
                    RejectButtonLabel()
                }

                Button(
                    onClick = { SaveSettingsAction(onSave, analytics)() },
                    modifier = Modifier.weight(1f).height(50.dp)
                ) {
                    AcceptButtonLabel()
                }
            }
        }
    }
}
