/*
 * Gives the span of the video at a grid index by running the span lambda in the grid's scope.
 */
package id.selnorio.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import id.selnorio.app.net.Api

internal class VideoGridSpanFunction(
    private val span: LazyGridItemSpanScope.(Api.Video) -> GridItemSpan,
    private val items: List<Api.Video>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * scope becomes the receiver of span.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
