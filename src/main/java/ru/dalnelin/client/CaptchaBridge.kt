/*
 * Exposes a JavaScript-callable completed(token) that passes the token to a callback.
 */
package ru.dalnelin.client

import android.webkit.JavascriptInterface

private class CaptchaBridge(private val onToken: (String) -> Unit) {
    @JavascriptInterface
    fun completed(token: String) {
        onToken(token)
    }
}
