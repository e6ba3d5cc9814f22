package online.galvivio.runner.ui.peek

/** Default LazyList `contentType`: always null. */
object NoContentType : Function1<Any, Nothing?> {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(p1: Any): Nothing? = null
}
