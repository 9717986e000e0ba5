/*
 * Maps an index to the key of its list item.
 */
package id.selnorio.app.ui

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
