package ru.dalnelin.client.ui

import androidx.compose.ui.platform.UriHandler
import ru.dalnelin.client.BuildConfig
import ru.dalnelin.client.data.ClientDocument
import ru.dalnelin.client.media.MediaUrlResolver

class OpenDocumentAction(
    private val uriHandler: UriHandler,
    private val document: ClientDocument
) : () -> Unit {
    /**
     * The document URL goes through the resolver with the API base before the handler opens it.
     */
    override fun invoke() {
        // The resolver's second parameter keeps its default; only the base URL is given.
        uriHandler.openUri(
            MediaUrlResolver.absolute(document.url, apiBaseUrl = BuildConfig.API_BASE_URL)
        )
    }
}
