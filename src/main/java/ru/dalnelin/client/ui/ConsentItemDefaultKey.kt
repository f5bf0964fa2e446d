package ru.dalnelin.client.ui

/**
 * Returns null for every argument, so no item gets a distinct key.
 */
internal object ConsentItemDefaultKey : Function1<Any?, Any?> {

    override fun invoke(index: Any?): Any? {
        return null
    }
}
