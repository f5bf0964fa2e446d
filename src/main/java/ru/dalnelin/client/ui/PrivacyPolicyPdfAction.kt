/*
 * Opens the privacy policy PDF link through the injected UriHandler when invoked.
 */
package ru.dalnelin.client.ui

import androidx.compose.ui.platform.UriHandler

class PrivacyPolicyPdfAction(private val uriHandler: UriHandler) : () -> Unit {
  override fun invoke() {
    uriHandler.openUri("https://legal.example/api/legal/documents/privacy/pdf")
  }
}
