package ru.dalnelin.client.ui

internal class ConsentItemAt(
    val key: Function1<Any?, Any?>,
    val items: List<Any?>
) :
    Function1<Int, Any?> {

    /**
     * Looks up the item at index and passes it to key. An index outside items throws.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
