package ru.dalnelin.client.data

import kotlinx.serialization.Serializable

/**
 * Internal to the module; a body without ok decodes as true.
 */
@Serializable
internal data class OkResponse(val ok: Boolean = true)
