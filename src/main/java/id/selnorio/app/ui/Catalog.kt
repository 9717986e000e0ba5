package id.selnorio.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import id.selnorio.app.net.Api
import id.selnorio.app.state.AppState
import id.selnorio.app.state.Dest
import id.selnorio.app.util.fmtDateId
import id.selnorio.app.util.fmtDuration
import id.selnorio.app.util.fmtSize

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogScreen(app: AppState) {
    // Coroutines launched from this scope by loadMore, refresh and the error retry belong to the
    // screen's composition, so they are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Stays empty if the fetch fails, leaving only the "Semua" chip and a swipe order with a
    // single entry.
    var categories by remember { mutableStateOf<List<Api.Category>>(emptyList()) }
    var selectedSlug by remember { mutableStateOf<String?>(null) }
    // queryInput is the raw text bound to the field; only query, set after the debounce, drives
    // loading.
    var queryInput by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    var videos by remember { mutableStateOf<List<Api.Video>>(emptyList()) }
    // page and pages are copied from each reply, and loadMore stops once page reaches pages.
    var page by remember { mutableStateOf(1) }
    var pages by remember { mutableStateOf(1) }
    // Starts true so the first frame shows LoadingBox before the first video fetch has run.
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    // debounce search input -> query
    LaunchedEffect(queryInput) {
        // Each keystroke restarts this effect with a new key and cancels the pending delay, so
        // only input left unchanged for 400 ms reaches query; typing "abc" quickly gives one
        // assignment.
        delay(400)
        // Adding only a trailing space trims to the same string, so the effect keyed on query does
        // not restart and no new fetch is made.
        query = queryInput.trim()
    }

    // load categories once
    LaunchedEffect(Unit) {
        try {
            // Failures are swallowed and nothing retries this call.
            categories = Api.categories()
        } catch (e: Exception) {}
    }

    // Fetches one page; replace = true starts a fresh list, otherwise the page is appended.
    suspend fun loadPage(pageNum: Int, replace: Boolean) {
        // Both values are read before the suspending call so they can be compared with the state
        // after the reply arrives.
        val q = query
        val slug = selectedSlug
        // When no category is selected, an empty string is sent as the slug.
        val r = Api.videos(q, slug ?: "", pageNum)
        // A reply for a query or category the user has since left is dropped.
        if (q != query || slug != selectedSlug) return
        // page comes from the reply rather than from pageNum, so loadMore always continues from
        // what the server reported.
        pages = r.pages
        page = r.page
        // Appending keeps earlier pages in order. A replace drops them and restarts from the
        // reply.
        videos = if (replace) r.videos else videos + r.videos
    }

    // load videos when query/category changes
    LaunchedEffect(query, selectedSlug) {
        loading = true
        error = ""
        // Runs again whenever query or selectedSlug changes, and always fetches from page 1.
        try { loadPage(1, true) }
        // The previous selection's videos go, so the error shows instead of them.
        catch (e: Exception) { videos = emptyList(); error = (e as? Api.ApiException)?.message ?: "Gagal memuat video." }
        finally { loading = false }
    }

    fun loadMore() {
        // Returns when no page is left, a first-page load is running or an append is already
        // pending; for example, page = 3 and pages = 3 returns here.
        if (page >= pages || loading || loadingMore) return
        scope.launch {
            loadingMore = true
            // page + 1 is read when the coroutine starts. A failed append is ignored and clears
            // loadingMore, so the next scroll near the end tries again.
            try { loadPage(page + 1, false) }
            catch (e: Exception) {} finally { loadingMore = false }
        }
    }

    // Kept separate from loading so a pull-to-refresh leaves the current grid visible instead of
    // switching to LoadingBox.
    var refreshing by remember { mutableStateOf(false) }

    fun refresh() {
        // Skipped while a first-page load for a new query or category is running.
        if (refreshing || loading) return
        scope.launch {
            refreshing = true
            // error is cleared only on success. A failure shows a toast and keeps the videos
            // already on screen.
            try { loadPage(1, true); error = "" }
            catch (e: Exception) { app.toast = (e as? Api.ApiException)?.message ?: "Gagal memuat ulang katalog." }
            finally { refreshing = false }
        }
    }

    // Category order for swipe navigation: "Semua" (null) + categories
    val categoryOrder = remember(categories) { listOf<String?>(null) + categories.map { it.slug } }
    // 1 = next category (finger swipes left), -1 = previous (swipe right)
    var swipeDir by remember { mutableStateOf(1) }

    fun goToCategory(index: Int) {
        // "Semua" (null) is at index 0.
        val cur = categoryOrder.indexOf(selectedSlug)
        // Clamping makes swipes past either end a no-op; with "Semua" plus three categories and
        // cur = 3, index 4 clamps to 3 and nothing changes.
        val target = index.coerceIn(0, categoryOrder.lastIndex)
        if (target != cur) {
            // swipeDir is set before selectedSlug so the transitionSpec reads the right direction
            // when the target state changes.
            swipeDir = if (target > cur) 1 else -1
            selectedSlug = categoryOrder[target]
        }
    }

    // Read during composition because the pointerInput block is not composable.
    val density = LocalDensity.current
    // Swipe horizontally to jump to the next/previous category.
    val swipeModifier = Modifier.pointerInput(categoryOrder, selectedSlug) {
        // At density 2 the threshold is 128 px.
        val threshold = with(density) { 64.dp.toPx() }
        awaitPointerEventScope {
            while (true) {
                // requireUnconsumed = false lets a swipe that starts on a card or other clickable
                // child still be tracked.
                val down = awaitFirstDown(requireUnconsumed = false)
                var total = 0f
                while (true) {
                    // Only the first finger is followed. The gesture ends when that pointer is
                    // lifted or stops being reported.
                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break
                    // Only horizontal movement is summed, and it is summed as a net value, so
                    // moving left and then back right cancels out.
                    total += change.positionChange().x
                }
                // The position is looked up again after the finger lifts, so the jump is relative
                // to the category shown at that moment.
                val cur = categoryOrder.indexOf(selectedSlug)
                when {
                    // At density 2, a net movement of -150 px passes -128 and moves to the next
                    // category. A net movement of +40 px crosses neither threshold and does
                    // nothing.
                    total <= -threshold -> goToCategory(cur + 1)
                    total >= threshold -> goToCategory(cur - 1)
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SelnorioBg)
    ) {
        // Header: logo + search box.
        Column(
            modifier = Modifier.padding(16.dp, 12.dp)
        ) {
            SelnorioLogo()
            Spacer(Modifier.height(12.dp))
            // Typing only updates queryInput. The fetch waits for the debounce above.
            OutlinedTextField(
                value = queryInput,
                onValueChange = { queryInput = it },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                placeholder = { Text("Cari judul video…") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Categories row: "Semua" chip + one chip per category.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                // "Semua" is index 0 in categoryOrder, so tapping it goes through the same
                // direction logic as a swipe.
                FilterChip(
                    selected = selectedSlug == null,
                    onClick = { goToCategory(0) },
                    label = { Text("Semua") },
                    colors = chipColors(),
                )
            }
            // Each chip maps to its index in categoryOrder, so a tap animates in the same
            // direction a swipe would.
            items(categories, key = { it.id }) { c ->
                FilterChip(
                    selected = selectedSlug == c.slug,
                    onClick = { goToCategory(categoryOrder.indexOf(c.slug)) },
                    label = { Text(c.name) },
                    colors = chipColors(),
                )
            }
        }

        Spacer(Modifier.height(8.dp))

        // Video grid with pull-to-refresh.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { refresh() },
            modifier = Modifier.fillMaxSize(),
        ) {
        // Slide in the direction of the category change.
        AnimatedContent(
            targetState = selectedSlug,
            modifier = Modifier.fillMaxSize().then(swipeModifier),
            transitionSpec = {
                if (swipeDir >= 0) {
                    // Going forward, the new content enters from the right edge at full width and
                    // the old content exits to the left.
                    slideInHorizontally { it } togetherWith slideOutHorizontally { -it }
                } else {
                    slideInHorizontally { -it } togetherWith slideOutHorizontally { it }
                }
            },
            label = "kategori",
        ) { _ ->
            when {
                // Loading takes precedence over everything else. An error replaces the grid only
                // when there are no videos to show.
                loading -> LoadingBox()
                error.isNotBlank() && videos.isEmpty() -> ErrorState(error) {
                    // Repeats the first-page load for the current selection, because retrying does
                    // not change any key that would restart the effect above.
                    scope.launch {
                        loading = true
                        error = ""
                        try { loadPage(1, true) }
                        catch (e: Exception) { videos = emptyList(); error = (e as? Api.ApiException)?.message ?: "Gagal memuat video." }
                        finally { loading = false }
                    }
                }
                // This state means the load succeeded and returned no videos.
                videos.isEmpty() -> EmptyState("Belum ada video yang cocok. Coba kata kunci atau kategori lain.")
                else -> VideoGrid(
                    videos = videos,
                    loadingMore = loadingMore,
                    canLoadMore = page < pages && !loading,
                    onLoadMore = { loadMore() },
                    onOpen = { v -> app.open(Dest.Detail(v.id)) },
                )
            }
        }
        }
    }
}

/** The grid, fixed at 2 columns. */
@Composable
private fun VideoGrid(
    videos: List<Api.Video>,
    loadingMore: Boolean,
    canLoadMore: Boolean,
    onLoadMore: () -> Unit,
    onOpen: (Api.Video) -> Unit,
) {
    val gridState = rememberLazyGridState()
    // Lets the long-lived collector below read the latest size and flags without restarting the
    // effect on every recomposition.
    val latest = rememberUpdatedState(Triple(videos.size, loadingMore, canLoadMore))
    // Trigger load-more as you approach the end.
    LaunchedEffect(gridState) {
        // Emits the index of the last visible item, or -1 when nothing is laid out. snapshotFlow
        // only emits when that value changes.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .collect { last ->
                val (size, busy, canLoad) = latest.value
                // Fires within the last four items. With 20 videos, a last visible index of 16
                // satisfies 16 >= 16 and triggers a load.
                if (canLoad && !busy && last >= size - 4) onLoadMore()
            }
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        state = gridState,
        modifier = Modifier
            .fillMaxSize(),
    ) {
        // Items are keyed by id so that appended pages do not disturb the scroll position of
        // existing cards.
        items(videos, key = { it.id }) { video ->
            VideoCard(video, { onOpen(video) })
        }
        // The spinner is an extra grid item after the videos. It is shown only while an append is
        // pending.
        if (loadingMore) item {
            Box(modifier = Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            }
        }
    }
}

/**
 * Shared by all category chips. The selected chip uses the accent background with black text.
 */
@Composable
private fun chipColors() = FilterChipDefaults.filterChipColors(
    containerColor = SelnorioSurface,
    labelColor = SelnorioSecondary,
    selectedContainerColor = SelnorioAccent,
    selectedLabelColor = Color.Black,
)

/** A video card — thumb-in-a-frame + meta below. Full-width is filled by the grid cell. */
@Composable
fun VideoCard(video: Api.Video, onClick: () -> Unit) {
    // The whole card, including the thumbnail and text, is the click target.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
    ) {
        // Thumb + duration badge; the thumb box uses a fixed 16:9 ratio.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(10.dp))
                .background(SelnorioCard),
        ) {
            val url = video.thumbUrl
            // With a blank URL no image is requested, and the card's background colour shows
            // behind the duration badge.
            if (url.isNotBlank()) {
                AsyncImage(
                    model = url,
                    contentDescription = video.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // Duration badge — bottom-right.
            Box(
                modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp)
                    .clip(RoundedCornerShape(5.dp)).background(Color.Black.copy(alpha = 0.75f)).padding(horizontal = 5.dp, vertical = 2.dp),
            ) {
                // The badge is drawn after the image so it stays on top of it.
                Text(fmtDuration(video.durationSec), color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(modifier = Modifier.height(7.dp))
        // Titles are capped at two lines so cards in the same row stay close in height.
        Text(video.title, color = SelnorioText, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Size • date
        Row(modifier = Modifier) {
            // Both parts are on one line and end in an ellipsis when the cell is too narrow.
            Text(
                "${fmtSize(video.sizeBytes)} • ${fmtDateId(video.createdAt)}",
                color = SelnorioSecondary,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
