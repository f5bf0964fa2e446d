package ru.dalnelin.client.ui

/**
 * Returns null for every item, so all items share one content type.
 */
internal object ConsentItemDefaultContentType : Function1<Any?, Any?> {

    override fun invoke(item: Any?): Any? {
        return null
    }
}
