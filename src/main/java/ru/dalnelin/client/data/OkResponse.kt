package ru.dalnelin.client.data

import kotlinx.serialization.Serializable

/**
 * Private to this file; a body without ok decodes as true.
 */
@Serializable
private data class OkResponse(val ok: Boolean = true)
