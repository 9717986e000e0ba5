/*
 * Maps a grid index to the content type of the video there.
 */
package id.selnorio.app.ui

import id.selnorio.app.net.Api

internal class VideoGridContentTypeFunction(
    private val contentType: (Api.Video) -> Any?,
    private val items: List<Api.Video>,
) : (Int) -> Any? {
    /**
     * index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
