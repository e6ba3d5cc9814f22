package online.galvivio.runner.ui.peek

/** LazyList `key` shim: maps an index to the key of the item at that index. */
class StackItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Any, Any?> {
    /**
     * The index arrives boxed. A non-Number argument throws ClassCastException.
     */
    override fun invoke(p1: Any): Any? = invoke((p1 as Number).toInt())

    fun invoke(i: Int): Any? = key(items[i])
}
