package ru.dalnelin.client.ui

internal class ConsentItemAt(
    val contentType: Function1<Any?, Any?>,
    val items: List<Any?>
) :
    Function1<Int, Any?> {

    /**
     * Looks up the item at index and passes it to contentType. An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
