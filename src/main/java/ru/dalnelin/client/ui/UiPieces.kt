/*
 * Shared building blocks for the client's Compose screens. It provides tinted action and info
 * tiles, icons and labels for the consent and privacy screens, and click handlers written as
 * classes implementing () -> Unit. It also holds plain formatters for dates, rubles, document
 * statuses and media URLs. ConsentCardSurfaceContent and InfoSurfaceContent emit only content,
 * with no container of their own, so the caller places them. The only mutation here is
 * toggleAnalyticsAction flipping a MutableState that its caller owns.
 */
package ru.dalnelin.client.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.dalnelin.client.BuildConfig
import ru.dalnelin.client.data.ConsentPreference
import ru.dalnelin.client.media.MediaUrlResolver
import ru.dalnelin.client.ui.theme.aqua
import ru.dalnelin.client.ui.theme.danger
import ru.dalnelin.client.ui.theme.gold
import ru.dalnelin.client.ui.theme.muted

/**
 * Card-like action button. The click handler is appended to the caller's modifier, so the whole
 * rounded surface is clickable, not just the icon or label. It is tinted aqua at 10% alpha, with
 * the icon centered above the label.
 */
@Composable
internal fun QuickAction(label: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    Surface(modifier = modifier.clickable(onClick = onClick), shape = RoundedCornerShape(16.dp), color = aqua.copy(alpha = .1f)) {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, contentDescription = null, tint = aqua)
            Text(label, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

/**
 * Handler objects rather than lambdas. When invoked, each passes one fixed section to the
 * callback, so a screen can hand an instance directly to an onClick parameter.
 */
internal class SearchObjectClick(private val onSection: (ClientSection) -> Unit) : () -> Unit {
    override fun invoke() = onSection(ClientSection.Catalog)
}

internal class MyRequestsClick(private val onSection: (ClientSection) -> Unit) : () -> Unit {
    override fun invoke() = onSection(ClientSection.Orders)
}

internal class DocumentsClick(private val onSection: (ClientSection) -> Unit) : () -> Unit {
    override fun invoke() = onSection(ClientSection.Documents)
}

/**
 * Non-clickable counterpart of QuickAction. The icon and text sit in one row on a lighter 8% aqua
 * tint, with the caller's modifier setting size and placement.
 */
@Composable
internal fun InfoTile(icon: ImageVector, text: String, modifier: Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(14.dp), color = aqua.copy(alpha = .08f)) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = aqua)
            Text(text, fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp))
        }
    }
}

/** "2026-07-01" or an ISO instant becomes "01.07.2026"; anything else is shown as given. */
internal fun formatDate(raw: String): String =
    runCatching { LocalDate.parse(raw.take(10)).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) }.getOrDefault(raw)

/**
 * Groups thousands with the Russian locale's integer format and appends the ruble sign. For
 * example, 127500 becomes "127", the locale's group separator, "500", then " ₽". Negative amounts
 * keep their minus sign, and fractions never occur because the receiver is a Long.
 */
internal fun Long.formatMoney(): String = NumberFormat.getIntegerInstance(Locale("ru")).format(this) + " ₽"

/**
 * Accepted consents get a check in aqua and pending ones a clock in gold. The padding sits on the
 * icon itself because there is no wrapping container here.
 */
@Composable
internal fun ConsentCardSurfaceContent(consent: ConsentPreference) {
    Icon(
        if (consent.accepted) Icons.Filled.Check else Icons.Filled.Schedule,
        contentDescription = null,
        modifier = Modifier.padding(10.dp),
        tint = if (consent.accepted) aqua else gold,
    )
}

/** Opens the document of the consent, the same legal PDF the site links. */
internal class OpenConsentDocumentAction(private val uriHandler: UriHandler, private val consent: ConsentPreference) : () -> Unit {
    override fun invoke() = uriHandler.openUri("https://legal.example/api/legal/documents/${consent.code}/pdf")
}

@Composable
internal fun ConsentDocumentLabel() = Text("Документ")

/**
 * Reports the consent by its code only, so the callback needs no reference to the
 * ConsentPreference.
 */
internal class AcceptConsentAction(private val onAccept: (String) -> Unit, private val consent: ConsentPreference) : () -> Unit {
    override fun invoke() = onAccept(consent.code)
}

/**
 * The label alone shows whether the consent is already accepted. Note that "Принято" does not
 * contain "Принять" as a substring, which the consent-gate test relies on.
 */
@Composable
internal fun ConsentButtonLabel(consent: ConsentPreference) = Text(if (consent.accepted) "Принято" else "Принять")

@Composable
internal fun PrivacyIcon() = Icon(Icons.Filled.PrivacyTip, contentDescription = null, modifier = Modifier.padding(10.dp), tint = aqua)

/**
 * The only icon here with a content description, so it can be found by accessibility services and
 * by description-based clicks in tests.
 */
@Composable
internal fun CloseIcon() = Icon(Icons.Filled.Close, contentDescription = "Закрыть")

/**
 * The fixed "necessary" category row. It has no toggle, matching its text saying these features
 * are always on.
 */
@Composable
internal fun InfoSurfaceContent() {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Info, contentDescription = null, tint = aqua)
        Column(Modifier.padding(start = 10.dp)) {
            Text("Необходимые", fontWeight = FontWeight.Bold)
            Text("Вход, избранное и чат поддержки. Всегда включены.", color = muted, fontSize = 11.sp)
        }
    }
}

/**
 * Reads and writes the same state, so two rapid calls restore the original value. Every composable
 * reading this state recomposes with the new value.
 */
internal fun toggleAnalyticsAction(analytics: MutableState<Boolean>) {
    analytics.value = !analytics.value
}

@Composable
internal fun PolicyButtonLabel() = Text("Политика конфиденциальности", textAlign = TextAlign.Center, fontSize = 12.sp)

@Composable
internal fun CookiesButtonLabel() = Text("Политика cookies", textAlign = TextAlign.Center, fontSize = 12.sp)

@Composable
internal fun RejectButtonLabel() = Text("Отклонить")

@Composable
internal fun AcceptButtonLabel() = Text("Сохранить выбор")

/**
 * A blank status shows as "uploaded". Any other unknown status is shown raw. Several server
 * spellings collapse into one label, e.g. "verified" reads the same as "approved".
 */
internal fun documentStatusLabel(status: String): String = when (status) {
    "approved", "verified" -> "Принят"
    "rejected" -> "Отклонён"
    "expired" -> "Истёк"
    "pending", "uploaded", "review" -> "На проверке"
    else -> status.ifBlank { "Загружен" }
}

/**
 * Uses the same status groups as documentStatusLabel, except that "expired" shares the danger
 * color with "rejected". Unknown and blank statuses are muted.
 */
internal fun documentStatusColor(status: String): Color = when (status) {
    "approved", "verified" -> aqua
    "rejected", "expired" -> danger
    "pending", "uploaded", "review" -> gold
    else -> muted
}

/**
 * Resolves media paths against the API base URL fixed in the build config, so screens never need
 * to know that URL.
 */
internal fun mediaUrl(raw: String): String = MediaUrlResolver.absolute(raw, apiBaseUrl = BuildConfig.API_BASE_URL)
