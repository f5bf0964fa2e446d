package ru.dalnelin.client.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dalnelin.client.CaptchaActivity
import ru.dalnelin.client.ui.theme.danger
import ru.dalnelin.client.ui.theme.muted

private val AUTH_TITLES = mapOf(
    AuthMode.Login to "Вход",
    AuthMode.Register to "Регистрация",
    AuthMode.PendingEmail to "Подтвердите e-mail",
    AuthMode.ForgotPassword to "Восстановление пароля",
    AuthMode.RecoverySent to "Проверьте почту",
    AuthMode.ResetPassword to "Новый пароль",
    AuthMode.ResetComplete to "Пароль изменён",
    AuthMode.VerifyEmail to "Подтверждение e-mail",
    AuthMode.VerifyComplete to "E-mail подтверждён",
)

internal val CONSENT_LABELS = mapOf(
    "offer" to "Договор-оферта",
    "personal-data" to "Согласие на обработку персональных данных",
    "privacy" to "Политика конфиденциальности",
    "cookies" to "Политика cookies",
    "marketing" to "Рекламные рассылки",
)

@Composable
internal fun AuthScreen(
    state: DalnelinUiState,
    viewModel: DalnelinViewModel,
    mode: MutableState<AuthMode>,
    linkToken: String,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val repeatPassword = remember { mutableStateOf("") }
    val offer = remember { mutableStateOf(false) }
    val personalData = remember { mutableStateOf(false) }
    val privacy = remember { mutableStateOf(false) }
    val cookies = remember { mutableStateOf(false) }
    val marketing = remember { mutableStateOf(false) }
    val validation = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val captchaAction = remember { mutableStateOf<CaptchaAction?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val token = result.data?.getStringExtra(CaptchaActivity.EXTRA_TOKEN).orEmpty()
        val action = captchaAction.value
        captchaAction.value = null
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        when (action) {
            CaptchaAction.Login -> viewModel.launch { performLogin(email.value, password.value, token) }
            CaptchaAction.Register ->
                viewModel.register(email.value, password.value, marketing.value, token) { mode.value = AuthMode.PendingEmail }
            CaptchaAction.ResendVerification -> viewModel.resendVerification(email.value, token)
            CaptchaAction.RequestRecovery ->
                viewModel.requestPasswordRecovery(email.value, token) { mode.value = AuthMode.RecoverySent }
            CaptchaAction.ResetPassword ->
                viewModel.confirmPasswordReset(linkToken, password.value, token) { mode.value = AuthMode.ResetComplete }
            null -> Unit
        }
    }
    val captchaFor = { request: CaptchaRequestFactory ->
        request(linkToken, launcher, context, validation, status, email, password, repeatPassword, offer, personalData, privacy, cookies, captchaAction)
    }
    val backToLogin = LoginModeAndValidationReset(mode, validation)
    val onEmail = EmailChangeAndValidationReset(email, validation)
    val onPassword = PasswordChangeAndValidationReset(password, validation)
    val onRepeat = RepeatPasswordChangeAndValidationReset(repeatPassword, validation)

    if (mode.value == AuthMode.VerifyEmail) {
        LaunchedEffect(linkToken) { viewModel.verifyEmail(linkToken) { mode.value = AuthMode.VerifyComplete } }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { TitleRow(AUTH_TITLES.getValue(mode.value), onClose) }
        item { Banner(state, viewModel) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (mode.value) {
                    AuthMode.Login -> {
                        Field("E-mail", email, onChange = onEmail)
                        Field("Пароль", password, password = true, onChange = onPassword)
                        Button(
                            onClick = {
                                captchaAction.value = CaptchaAction.Login
                                launcher.launch(Intent(context, CaptchaActivity::class.java))
                            },
                            enabled = !state.busy,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Войти") }
                        TextButton(onClick = { mode.value = AuthMode.Register }) { Text("Создать аккаунт") }
                        TextButton(onClick = { mode.value = AuthMode.ForgotPassword }) { Text("Забыли пароль?") }
                    }
                    AuthMode.Register -> {
                        Field("E-mail", email, onChange = onEmail)
                        Field("Пароль", password, password = true, onChange = onPassword)
                        Field("Повторите пароль", repeatPassword, password = true, onChange = onRepeat)
                        CheckRow(CONSENT_LABELS.getValue("offer"), offer.value) { offer.value = it }
                        CheckRow(CONSENT_LABELS.getValue("personal-data"), personalData.value) { personalData.value = it }
                        CheckRow(CONSENT_LABELS.getValue("privacy"), privacy.value) { privacy.value = it }
                        CheckRow(CONSENT_LABELS.getValue("cookies"), cookies.value, CookiesAcceptedToggle(cookies))
                        CheckRow(CONSENT_LABELS.getValue("marketing"), marketing.value, MarketingAcceptedToggle(marketing))
                        Button(onClick = captchaFor(::RegisterCaptchaRequest), enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                            Text("Зарегистрироваться")
                        }
                        TextButton(onClick = backToLogin) { Text("Уже есть аккаунт") }
                    }
                    AuthMode.PendingEmail -> {
                        Text("Мы отправили письмо со ссылкой на ${email.value}. Откройте её, чтобы подтвердить e-mail.")
                        Button(onClick = captchaFor(::ResendVerificationCaptchaRequest), enabled = !state.busy) { Text("Отправить ещё раз") }
                        TextButton(onClick = backToLogin) { Text("Ко входу") }
                    }
                    AuthMode.ForgotPassword -> {
                        Field("E-mail", email, onChange = onEmail)
                        Button(onClick = captchaFor(::RecoveryCaptchaRequest), enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                            Text("Восстановить пароль")
                        }
                        TextButton(onClick = backToLogin) { Text("Ко входу") }
                    }
                    AuthMode.RecoverySent -> {
                        Text("Если аккаунт ${email.value} существует, мы отправили на него ссылку для смены пароля.")
                        TextButton(onClick = backToLogin) { Text("Ко входу") }
                    }
                    AuthMode.ResetPassword -> {
                        Field("Новый пароль", password, password = true, onChange = onPassword)
                        Field("Повторите пароль", repeatPassword, password = true, onChange = onRepeat)
                        Button(onClick = captchaFor(::ResetPasswordCaptchaRequest), enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                            Text("Сохранить пароль")
                        }
                    }
                    AuthMode.ResetComplete -> {
                        Text("Пароль изменён. Войдите с новым паролем.")
                        Button(onClick = LoginModeAndPasswordReset(mode, password, repeatPassword)) { Text("Ко входу") }
                    }
                    AuthMode.VerifyEmail -> Text(if (state.busy) "Подтверждаем e-mail…" else "Проверка ссылки", color = muted)
                    AuthMode.VerifyComplete -> {
                        Text("E-mail подтверждён. Теперь можно войти.")
                        Button(onClick = LoginModeReset(mode)) { Text("Ко входу") }
                    }
                }
                if (validation.value.isNotBlank()) Text(validation.value, color = danger, fontSize = 13.sp)
                if (status.value.isNotBlank()) Text(status.value, color = muted, fontSize = 13.sp)
            }
        }
    }
}

/** The constructor shape shared by the four *CaptchaRequest classes. */
private typealias CaptchaRequestFactory = (
    String,
    ManagedActivityResultLauncher<Intent, ActivityResult>,
    Context,
    MutableState<String>,
    MutableState<String>,
    MutableState<String>,
    MutableState<String>,
    MutableState<String>,
    MutableState<Boolean>,
    MutableState<Boolean>,
    MutableState<Boolean>,
    MutableState<Boolean>,
    MutableState<CaptchaAction?>,
) -> () -> Unit

@Composable
internal fun ConsentGate(state: DalnelinUiState, viewModel: DalnelinViewModel) {
    val uriHandler = LocalUriHandler.current
    val consents = state.consents
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { TitleRow("Подтвердите соглашения") }
        item { Text("Чтобы продолжить, примите актуальные версии документов.", color = muted) }
        item { Banner(state, viewModel) }
        items(count = consents.size, contentType = ConsentItemAt(ConsentItemDefaultContentType, consents)) { index ->
            Surface(shape = RoundedCornerShape(18.dp)) {
                Column(Modifier.padding(14.dp)) {
                    ConsentCardContent(consents[index], CONSENT_LABELS, state.busy, viewModel::acceptConsent, uriHandler)
                }
            }
        }
        item { TextButton(onClick = viewModel::logout) { Text("Выйти") } }
    }
}
