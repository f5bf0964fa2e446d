/*
 * Invoked as a function, it runs the container's push registrar sync and suspends until it
 * returns.
 */
package ru.dalnelin.client.ui

internal class BootstrapPushSync(
    private val model: DalnelinViewModel,
) {
    suspend operator fun invoke() {
        model.container.pushRegistrar.sync()
    }
}
