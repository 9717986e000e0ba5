package id.selnorio.app.ui

// Lazy list default: items get no explicit key or content type.
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * The argument is ignored; null is returned for every item.
     */
    override fun invoke(item: Any?): Any? = null
}
