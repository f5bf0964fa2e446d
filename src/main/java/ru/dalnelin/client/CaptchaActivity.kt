/*
 * Shows a stub captcha screen. Once the stub completes, the activity returns a fixed local token
 * to its caller as a RESULT_OK result under the captcha_token extra, then closes.
 */
package ru.dalnelin.client

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ru.dalnelin.client.ui.theme.DalnelinTheme

class CaptchaActivity : ComponentActivity() {
    companion object {
        const val EXTRA_TOKEN = "captcha_token"

        /**
         * Constant token sent back when the stub's completion callback fires.
         */
        const val LOCAL_TOKEN = "local-smartcaptcha-passed"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            DalnelinTheme {
                StubCaptcha {
                    finishWithToken(LOCAL_TOKEN)
                }
            }
        }
    }

    private fun finishWithToken(token: String) {
        // A blank token leaves the activity open with no result set.
        if (token.isBlank()) return
        setResult(RESULT_OK, Intent().putExtra(EXTRA_TOKEN, token))
        finish()
    }
}
