/*
 * Opens a client document outside the app: it passes the document's url through mediaUrl and hands
 * the result to the platform UriHandler.
 */
package ru.dalnelin.client.ui

import androidx.compose.ui.platform.UriHandler
import ru.dalnelin.client.data.ClientDocument

internal class DocumentOpenAction(
    private val uriHandler: UriHandler,
    private val document: ClientDocument
) : () -> Unit {
    override operator fun invoke() {
        uriHandler.openUri(mediaUrl(document.url))
    }
}
