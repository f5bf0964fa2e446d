/*
 * Hosts the Compose UI and feeds it the view model state plus a pending deep link route held in a
 * StateFlow. The launch intent sets the route in onCreate, later intents set it in onNewIntent,
 * and DalnelinApp resets it to empty through onDeepLinkConsumed. Once the user is authenticated,
 * has no pending consents and bootstrapping has finished, the activity asks for notification
 * permission on Android 13 and later if it is not yet granted. Each onStart tells the view model
 * that the app came to the foreground.
 */
package ru.dalnelin.client

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import ru.dalnelin.client.ui.DalnelinApp
import ru.dalnelin.client.ui.DalnelinViewModel
import ru.dalnelin.client.ui.theme.DalnelinTheme

class MainActivity : ComponentActivity() {
    private val viewModel: DalnelinViewModel by viewModels()
    /**
     * Pending deep link route, where empty means none. DalnelinApp receives it as
     * requestedDeepLink.
     */
    private val deepLink = MutableStateFlow("")
    /**
     * Registered as a field so that the launcher exists before the activity starts, as the
     * Activity Result API requires. The grant result is ignored.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        deepLink.value = intent.toClientPath()
        setContent {
            val state by viewModel.state.collectAsStateWithLifecycle()
            val requestedPath by deepLink.collectAsStateWithLifecycle()

            // Keyed on all three flags, so the check runs again once consents or bootstrapping clear.
            LaunchedEffect(state.authenticated, state.needsConsents, state.bootstrapping) {
                if (
                    state.authenticated &&
                    !state.needsConsents &&
                    !state.bootstrapping &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.POST_NOTIFICATIONS,
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }

            DalnelinTheme {
                DalnelinApp(
                    state = state,
                    viewModel = viewModel,
                    requestedDeepLink = requestedPath,
                    onDeepLinkConsumed = {
                        deepLink.value = ""
                    },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps the activity's intent current, so later reads of intent see this link
        // rather than the launch one.
        setIntent(intent)
        deepLink.value = intent.toClientPath()
    }

    override fun onStart() {
        super.onStart()
        viewModel.onAppForeground()
    }

    private fun Intent?.toClientPath(): String {
        val uri = this?.data ?: return ""
        // The dalnelin scheme carries the path in its "path" query parameter. Other URIs use their
        // own path and fragment.
        return if (uri.scheme == "dalnelin") {
            uri.getQueryParameter("path").orEmpty()
        } else {
            buildClientPath(uri.encodedPath.orEmpty(), uri.encodedFragment.orEmpty())
        }
    }
}
