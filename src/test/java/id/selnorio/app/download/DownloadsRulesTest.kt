/*
 * Checks the rules Downloads applies on top of media3's download index by writing index entries
 * directly and then reading which DownloadService actions were requested. startDownload refuses
 * when free space is short and refuses an entry that exists and has not failed. It replaces a
 * failed entry by a remove followed by an add. A completed entry whose downloaded bytes fall short
 * of the video's size counts as corrupt. enforceOfflineExpiry removes nothing while premium is
 * active.
 */
package id.selnorio.app.download

import android.app.Application
import android.net.Uri
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadProgress
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.offline.WritableDownloadIndex
import androidx.test.core.app.ApplicationProvider
import id.selnorio.app.SelnorioApp
import id.selnorio.app.net.Api
import id.selnorio.app.net.SessionStore
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class DownloadsRulesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * 2147 is the byte size that the space check asks for and that a completed entry's downloaded
     * bytes are compared with.
     */
    private val video = Api.Video(21, "Keroncong Malam", "", 3, "Musik", "musik", "", 2147, 97, "")

    /**
     * Cast to WritableDownloadIndex so the tests can put entries directly, as the DownloadManager
     * would.
     */
    private val index get() = SelnorioApp.downloadManager(ctx).downloadIndex as WritableDownloadIndex

    // the manager lives once per process, as in the app: each test starts with an empty index
    @Before fun emptyIndex() = index.removeDownload("21")

    /** An index entry, as the DownloadManager leaves it. */
    private fun put(state: Int, bytes: Long) {
        val request = DownloadRequest.Builder("21", Uri.parse(Api.downloadUrl(21))).build()
        // media3's Download requires a failure reason exactly when the state is failed, so every
        // other state gets FAILURE_REASON_NONE.
        val failure = if (state == Download.STATE_FAILED) Download.FAILURE_REASON_UNKNOWN else Download.FAILURE_REASON_NONE
        index.putDownload(Download(request, state, 0, 0, bytes, 0, failure, DownloadProgress().apply { bytesDownloaded = bytes }))
    }

    /** What Downloads asked the DownloadService to do, in order. */
    private fun serviceActions() = generateSequence { shadowOf(ctx).nextStartedService }.map { it.action }.toList()

    @Test fun startChecksSpaceDedupesAndRetriesAFailedOne() {
        // Robolectric's device reports no free space
        assertEquals(Downloads.StartResult.NotEnoughSpace(2147, 0), Downloads.startDownload(ctx, video))
        // A refused start sends nothing at all to the service.
        assertEquals(emptyList<String>(), serviceActions())

        // From here filesDir reports free blocks, so the space check passes and the existing-entry
        // rules decide.
        ShadowStatFs.registerStats(ctx.filesDir, 100, 100, 100)
        put(Download.STATE_QUEUED, 0)
        // A queued entry counts as existing even with 0 bytes downloaded.
        assertEquals(Downloads.StartResult.AlreadyExists, Downloads.startDownload(ctx, video))
        assertEquals(emptyList<String>(), serviceActions())

        put(Download.STATE_FAILED, 100)
        assertEquals(Downloads.StartResult.Started, Downloads.startDownload(ctx, video))
        // A failed entry is first removed and then added again, so the actions come in that order.
        assertEquals(listOf(DownloadService.ACTION_REMOVE_DOWNLOAD, DownloadService.ACTION_ADD_DOWNLOAD), serviceActions())
    }

    @Test fun completedDownloadIsCorruptWhenItsBytesMissTheSizeAndCanBeRetried() {
        ShadowStatFs.registerStats(ctx.filesDir, 100, 100, 100)
        Downloads.saveMeta(ctx, video)
        put(Download.STATE_COMPLETED, 2147)
        assertFalse(Downloads.queryAll(ctx).single().isCorrupt)
        assertEquals(Downloads.StartResult.AlreadyExists, Downloads.startDownload(ctx, video))
        // A completed entry with 1000 of 2147 bytes is now corrupt.
        put(Download.STATE_COMPLETED, 1000)
        assertTrue(Downloads.queryAll(ctx).single().isCorrupt)
        // Unduh Ulang removes it, then starts again before the service has removed it
        Downloads.removeDownload(ctx, video.id)
        // The entry is still in the index here, because the remove only went to the service, yet
        // the start must not answer AlreadyExists. The actions are the remove from removeDownload,
        // then the remove and add of the restart.
        assertEquals(Downloads.StartResult.Started, Downloads.startDownload(ctx, video))
        assertEquals(listOf(DownloadService.ACTION_REMOVE_DOWNLOAD, DownloadService.ACTION_REMOVE_DOWNLOAD, DownloadService.ACTION_ADD_DOWNLOAD), serviceActions())
    }

    @Test fun activePremiumKeepsTheDownloads() {
        put(Download.STATE_COMPLETED, 2147)
        // Premium runs until an hour from now.
        val premium = Instant.now().plusSeconds(3600).toString()
        SessionStore(ctx).saveUser(Api.User(1, "", "u", "", premium, true, true), null)
        // False, with no service action, means the completed download is kept.
        assertFalse(Downloads.enforceOfflineExpiry(ctx))
        assertEquals(emptyList<String>(), serviceActions())
    }
}
