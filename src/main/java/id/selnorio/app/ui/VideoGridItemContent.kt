package id.selnorio.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import id.selnorio.app.net.Api

// Renders the video card for one grid cell.
internal class VideoGridItemContent(
    private val items: List<Api.Video>,
    private val onOpen: (Api.Video) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The grid's item count must match this list's size, or indexing here throws
        // IndexOutOfBoundsException.
        val v = items[index]
        // The click handler is kept across recompositions while onOpen and the video stay the same.
        VideoCard(v, remember(onOpen, v) { { onOpen(v) } })
    }
}
