package ru.dalnelin.client.ui

import androidx.compose.ui.platform.UriHandler
import kotlin.jvm.internal.Lambda
import ru.dalnelin.client.data.ClientDocument

@Suppress("unused", "UnusedForEntry")
internal class `DocumentOpenAction`(
    private val uriHandler: `UriHandler`,
    private val document: `ClientDocument`
) : `Lambda`<Unit>(0), () -> Unit {
    override operator fun invoke() {
        // The stored url goes through mediaUrl before it is opened, never as is.
        uriHandler.`openUri`(mediaUrl(document.url))
    }
}
