/*
 * Builds the root Compose screen: a privacy dialog drawn over one of four screens chosen from the
 * UI state, plus small widgets the screens share. DalnelinApp holds local navigation state:
 * whether the auth form is open and in which mode, the link token, the public and client sections,
 * and whether support is open. It turns a requested deep link into changes of that state and then
 * calls onDeepLinkConsumed. The deep link effect waits until bootstrapping ends, so authentication
 * and loaded bookings are known when the link is routed. The helper widgets only render values and
 * pass edits to callbacks or view model methods.
 */
package ru.dalnelin.client.ui

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.dalnelin.client.CaptchaActivity
import ru.dalnelin.client.data.Listing
import ru.dalnelin.client.data.SupportTicket
import ru.dalnelin.client.ui.theme.aqua
import ru.dalnelin.client.ui.theme.danger
import ru.dalnelin.client.ui.theme.muted

/**
 * The app's root: the privacy dialog, the auth forms, the consent gate, the signed-in cabinet or
 * the public app, and the routing of a requested deep link path.
 */
@Composable
fun DalnelinApp(
    state: DalnelinUiState,
    viewModel: DalnelinViewModel,
    requestedDeepLink: String,
    onDeepLinkConsumed: () -> Unit,
) {
    // Passed to the privacy dialog content so it can open links.
    val uriHandler = LocalUriHandler.current
    // The auth flags and link token use remember, so they reset when the activity is recreated;
    // the two sections below use rememberSaveable and survive that.
    val authOpen = remember { mutableStateOf(false) }
    val authMode = remember { mutableStateOf(AuthMode.Login) }
    val linkToken = remember { mutableStateOf("") }
    val publicSection = rememberSaveable { mutableStateOf(PublicSection.Home) }
    val clientSection = rememberSaveable { mutableStateOf(ClientSection.Home) }
    // Shared by ClientApp and PublicApp, so a support deep link works whether or not the user is
    // signed in.
    val supportOpen = remember { mutableStateOf(false) }

    // Closes the auth form once sign-in succeeds; otherwise a later sign-out would land on
    // AuthScreen instead of PublicApp.
    LaunchedEffect(state.authenticated) {
        if (state.authenticated) authOpen.value = false
    }
    // Keyed on bootstrapping too, so a link that arrived during bootstrap is routed once it ends.
    LaunchedEffect(requestedDeepLink, state.bootstrapping) {
        if (requestedDeepLink.isBlank() || state.bootstrapping) return@LaunchedEffect
        // For "/reset-password#token=abc", screen is "reset-password", id is empty and token is
        // "abc".
        val route = DeepLinkRoute.parse(requestedDeepLink)
        when (route.screen) {
            "verify-email", "reset-password" -> {
                linkToken.value = route.token
                authMode.value = if (route.screen == "verify-email") AuthMode.VerifyEmail else AuthMode.ResetPassword
                // A signed-in user gets mode and token set, but the auth form stays closed.
                authOpen.value = !state.authenticated
            }
            "listings", "listing", "catalog" -> {
                // Both sections are set because which one is visible depends on whether the user
                // is signed in.
                publicSection.value = PublicSection.Catalog
                clientSection.value = ClientSection.Catalog
                // Only a slug is known here; openListing fetches the full listing by it.
                if (route.id.isNotBlank()) viewModel.openListing(Listing(slug = route.id))
            }
            "favorites" -> publicSection.value = PublicSection.Favorites
            "bookings", "orders" -> {
                clientSection.value = ClientSection.Orders
                // A booking opens only if it is already among the loaded bookings; otherwise only
                // the section changes.
                state.bookings.firstOrNull { it.id == route.id }?.let(viewModel::openBooking)
            }
            "messages", "inquiries" -> {
                clientSection.value = ClientSection.Messages
                // An inquiry is opened only for a signed-in user.
                if (route.id.isNotBlank() && state.authenticated) viewModel.openInquiry(route.id)
            }
            "documents" -> clientSection.value = ClientSection.Documents
            "profile" -> clientSection.value = ClientSection.Profile
            "support", "notifications" -> {
                clientSection.value = ClientSection.More
                // "notifications" lands on More with support closed; "support" opens it.
                supportOpen.value = route.screen == "support"
            }
            else -> {
                // An unknown or empty first segment resets both sections to Home.
                clientSection.value = ClientSection.Home
                publicSection.value = PublicSection.Home
            }
        }
        onDeepLinkConsumed()
    }

    // Shown until the user makes a first choice, and again whenever settings reopen it.
    if (!state.privacyChoiceMade || state.privacySettingsOpen) {
        // Seeded from analyticsEnabled only when this branch first composes; later changes to the
        // state do not reset the checkbox.
        val analytics = remember { mutableStateOf(state.analyticsEnabled) }
        val onDismiss = { viewModel.setPrivacySettingsOpen(false) }
        // Before a first choice, back presses, outside taps and dismiss requests are all ignored,
        // so the user must choose.
        Dialog(
            onDismissRequest = { if (state.privacyChoiceMade) onDismiss() },
            properties = DialogProperties(
                dismissOnBackPress = state.privacyChoiceMade,
                dismissOnClickOutside = state.privacyChoiceMade,
            ),
        ) {
            Surface(shape = RoundedCornerShape(24.dp)) {
                PrivacySettingsDialogContent(analytics, state.privacyChoiceMade, onDismiss, uriHandler, viewModel::savePrivacyChoice)()
            }
        }
    }

    Surface(color = MaterialTheme.colorScheme.background) {
        // Order matters: pending consents take priority over the cabinet, and the auth form is
        // reachable only while signed out.
        when {
            state.authenticated && state.needsConsents -> ConsentGate(state, viewModel)
            state.authenticated -> ClientApp(state, viewModel, clientSection, supportOpen)
            authOpen.value -> AuthScreen(state, viewModel, authMode, linkToken.value) { authOpen.value = false }
            else -> PublicApp(state, viewModel, publicSection, supportOpen) {
                authMode.value = AuthMode.Login
                authOpen.value = true
            }
        }
    }
}

/** A client path split into its first segment, the id after it and the token of an auth link. */
internal data class DeepLinkRoute(val screen: String, val id: String, val token: String) {
    companion object {
        /**
         * The fragment is preferred over the query for the token. For "/listing/abc?x=1", segments
         * are [listing, abc] and the token is "x=1", because removePrefix strips only a leading
         * "token=".
         */
        fun parse(link: String): DeepLinkRoute {
            // The '#' part is cut before the '?' part, so a query inside the fragment never
            // reaches the path.
            val path = link.substringBefore('#').substringBefore('?')
            val segments = path.trim('/').split('/').filter { it.isNotBlank() }
            val token = link.substringAfter('#', "").ifBlank { link.substringAfter('?', "") }
                .removePrefix("token=")
            return DeepLinkRoute(segments.firstOrNull().orEmpty(), segments.getOrNull(1).orEmpty(), token)
        }
    }
}

@Composable
internal fun Banner(state: DalnelinUiState, viewModel: DalnelinViewModel) {
    // An error hides any notice; when both are blank, nothing is drawn.
    val text = state.error.ifBlank { state.notice }
    if (text.isBlank()) return
    // Tapping the banner clears both the error and the notice.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clickable { viewModel.clearMessages() },
        shape = RoundedCornerShape(12.dp),
        color = (if (state.error.isNotBlank()) danger else aqua).copy(alpha = .16f),
    ) {
        Text(text, modifier = Modifier.padding(12.dp), fontSize = 13.sp)
    }
}

@Composable
internal fun TitleRow(title: String, onBack: (() -> Unit)? = null, actions: @Composable () -> Unit = {}) {
    // The back button appears only when onBack is given; the weighted title pushes actions to the
    // end.
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
        }
        Text(
            title,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        actions()
    }
}

/**
 * The default onChange writes into state; a custom onChange replaces that and must update state
 * itself, or the field will not change.
 */
@Composable
internal fun Field(
    label: String,
    state: MutableState<String>,
    password: Boolean = false,
    onChange: (String) -> Unit = { state.value = it },
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = onChange,
        label = { Text(label) },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is tappable and passes the negated value, the same as tapping the box.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable { onChange(!checked) }) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(label, fontSize = 13.sp)
    }
}

/** Opens CaptchaActivity and hands the token it returns to onToken. */
@Composable
internal fun rememberCaptcha(onToken: (String) -> Unit): () -> Unit {
    val context = LocalContext.current
    // The launcher's result callback is registered once; rememberUpdatedState makes it call the
    // latest onToken.
    val callback by rememberUpdatedState(onToken)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val token = result.data?.getStringExtra(CaptchaActivity.EXTRA_TOKEN).orEmpty()
        // A cancelled result or a blank token is dropped without calling onToken.
        if (result.resultCode == Activity.RESULT_OK && token.isNotBlank()) callback(token)
    }
    return { launcher.launch(Intent(context, CaptchaActivity::class.java)) }
}

/** Messages of a support ticket with the draft field below; live state shown when connected. */
@Composable
internal fun SupportChat(state: DalnelinUiState, ticket: SupportTicket, viewModel: DalnelinViewModel, onSend: (String) -> Unit) {
    // The header reads live support when the socket is connected, and otherwise shows the ticket
    // number.
    LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text(
                if (state.supportConnected) "Поддержка на связи" else "Обращение №${ticket.id}",
                color = if (state.supportConnected) aqua else muted,
                fontSize = 12.sp,
            )
        }
        // LazyColumn needs distinct keys, so a message with a blank id is keyed by its hashCode.
        items(ticket.messages, key = { it.id.ifBlank { it.hashCode().toString() } }) { message ->
            ChatBubble(message.authorName.ifBlank { if (message.mine) "Вы" else "Поддержка" }, message.message, message.mine)
        }
        // Send is disabled while a message is going out, and it passes the current draft from
        // state.
        item { DraftRow(state.supportDraft, viewModel::updateSupportDraft, !state.supportSending) { onSend(state.supportDraft) } }
        // The error row is added only when supportError is not blank.
        if (state.supportError.isNotBlank()) item { Text(state.supportError, color = danger, fontSize = 12.sp) }
    }
}

@Composable
internal fun ChatBubble(author: String, body: String, mine: Boolean) {
    // The user's own messages align to the end with a tinted bubble; others align to the start.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        Surface(shape = RoundedCornerShape(14.dp), color = if (mine) aqua.copy(alpha = .18f) else MaterialTheme.colorScheme.surfaceVariant) {
            Column(Modifier.padding(10.dp)) {
                Text(author, color = muted, fontSize = 11.sp)
                Text(body)
            }
        }
    }
}

@Composable
internal fun DraftRow(text: String, onChange: (String) -> Unit, enabled: Boolean = true, onSend: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = text,
            onValueChange = onChange,
            label = { Text("Сообщение") },
            modifier = Modifier.weight(1f),
        )
        Button(onClick = onSend, enabled = enabled, modifier = Modifier.padding(start = 8.dp)) { Text("Отправить") }
    }
}
