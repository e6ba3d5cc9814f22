package online.galvivio.runner.ui.peek

/** LazyList `contentType` shim: maps an index to the content type of the item at that index. */
class StackItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Any, Any?> {
    /**
     * The index arrives boxed. A non-Number argument throws, as does an out-of-range index.
     */
    override fun invoke(p1: Any): Any? = invoke((p1 as Number).toInt())

    fun invoke(i: Int): Any? = contentType(items[i])
}
