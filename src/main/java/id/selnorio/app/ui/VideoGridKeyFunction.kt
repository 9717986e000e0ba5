package id.selnorio.app.ui

import id.selnorio.app.net.Api

// Maps a grid index to the key of the video at that position.
internal class VideoGridKeyFunction(
    private val key: (Api.Video) -> Any,
    private val items: List<Api.Video>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException unless index is below items.size.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
