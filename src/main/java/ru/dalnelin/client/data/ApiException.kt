/*
 * Exception carrying a numeric status and code alongside its message.
 */
package ru.dalnelin.client.data

class ApiException(
    val status: Int,
    val code: String,
    override val message: String,
) : Exception(message)
