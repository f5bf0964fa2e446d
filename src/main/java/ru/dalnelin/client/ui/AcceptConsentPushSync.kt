/*
 * Invoked as a function, it re-syncs push registration through the view model's shared push
 * registrar.
 */
package ru.dalnelin.client.ui

internal class AcceptConsentPushSync(
    private val model: DalnelinViewModel,
) {
    suspend operator fun invoke() {
        model.container.pushRegistrar.sync()
    }
}
