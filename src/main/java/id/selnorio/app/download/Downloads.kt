package id.selnorio.app.download

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.StatFs
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import id.selnorio.app.SelnorioApp
import id.selnorio.app.net.Api
import id.selnorio.app.net.SessionStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.json.JSONObject

/**
 * Facade selnorio untuk mengelola antrean download (Media3 [DownloadService]):
 * memulai, menjeda, melanjutkan, menghapus, memantau progres, dan metadata.
 */
object Downloads {

    private const val META_PREFS = "selnorio_download_meta"
    /**
     * Any nonzero stop reason halts a download in Media3. The value 1 marks a user pause, and
     * resumeDownload clears it back to STOP_REASON_NONE.
     */
    private const val STOP_REASON_PAUSED = 1

    // --- Metadata unduhan (judul/thumbnail) -------------------------------------
    // SharedPreferences kecil, satu entri JSON per id video.
    private fun metaPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(META_PREFS, Context.MODE_PRIVATE)

    /** Simpan judul/thumbnail/ukuran sebuah video (dipanggil saat download dimulai). */
    fun saveMeta(context: Context, video: Api.Video) {
        val obj = JSONObject()
            .put("title", video.title)
            .put("thumb", video.thumbUrl)
            .put("size", video.sizeBytes)
        // The key is the video id as a decimal string, the same string used as the DownloadRequest
        // id, so queryAll can join the two.
        metaPrefs(context).edit().putString(video.id.toString(), obj.toString()).apply()
    }

    /**
     * Returns ("", "", 0) when no entry exists or the stored JSON cannot be parsed. Callers treat
     * size 0 as unknown.
     */
    private fun meta(context: Context, videoId: Long): Triple<String, String, Long> {
        val raw = metaPrefs(context).getString(videoId.toString(), null)
            ?: return Triple("", "", 0L)
        return try {
            val obj = JSONObject(raw)
            Triple(obj.optString("title"), obj.optString("thumb"), obj.optLong("size", 0L))
        } catch (e: Exception) {
            Triple("", "", 0L)
        }
    }

    fun removeMeta(context: Context, videoId: Long) {
        metaPrefs(context).edit().remove(videoId.toString()).apply()
    }

    // --- Query status ------------------------------------------------------------

    /** Semua status unduhan saat ini (paling aman dipanggil dari coroutine IO). */
    fun queryAll(context: Context): List<SelnorioDownload> {
        val dm = SelnorioApp.downloadManager(context)
        val result = ArrayList<SelnorioDownload>()
        try {
            val cursor = dm.downloadIndex.getDownloads()
            cursor.use { c ->
                while (c.moveToNext()) {
                    val d = c.download
                    // Requests whose id is not a numeric video id are skipped instead of failing
                    // the whole list.
                    val videoId = d.request.id.toLongOrNull() ?: continue
                    val (title, thumb, metaSize) = meta(context, videoId)
                    // Ukuran sebenarnya: prioritas panjang konten dr server (Content-Length).
                    val fileSize = if (d.contentLength > 0) d.contentLength else metaSize
                    // Korup: ter-unduh selesai tapi byte tidak cocok dgn ukuran file asli.
                    val corrupt = d.state == Download.STATE_COMPLETED &&
                        metaSize > 0 && d.bytesDownloaded > 0 && d.bytesDownloaded != metaSize
                    // Any negative percentage is normalised to -1, meaning progress is unknown.
                    val percent = if (d.percentDownloaded < 0) -1f else d.percentDownloaded
                    // Judul dari metadata; fallback ambil dari payload request (getData) bila
                    // metadata hilang.
                    val resolvedTitle = title.ifBlank {
                        try {
                            d.request.data?.let { String(it, Charsets.UTF_8) } ?: ""
                        } catch (e: Exception) {
                            ""
                        }
                    }
                    result.add(
                        SelnorioDownload(
                            videoId = videoId,
                            state = d.state,
                            percent = percent,
                            downloadedBytes = d.bytesDownloaded,
                            totalBytes = fileSize,
                            failureReason = d.failureReason,
                            title = resolvedTitle,
                            thumbUrl = thumb,
                            sizeBytes = metaSize,
                            isCorrupt = corrupt,
                        ),
                    )
                }
            }
        } catch (e: Exception) {
            // index kosong/error → daftar kosong
        }
        // Sorting by id gives every poll a stable order, independent of the index cursor order.
        return result.sortedBy { it.videoId }
    }

    /**
     * Scans the whole index on every call.
     */
    fun query(context: Context, videoId: Long): SelnorioDownload? =
        queryAll(context).firstOrNull { it.videoId == videoId }

    /** Flow reaktif: memancarkan ulang status unduhan secara berkala (polling). */
    fun downloadsFlow(context: Context): Flow<List<SelnorioDownload>> = flow {
        val appCtx = context.applicationContext
        // Emits once per second until the collecting coroutine is cancelled. Each tick reads the
        // index and SharedPreferences on the collector's dispatcher.
        while (true) {
            emit(queryAll(appCtx))
            delay(1_000)
        }
    }

    /** Total byte unduhan selesai. */
    fun completedBytes(context: Context): Long =
        queryAll(context).filter { it.isCompleted }.sumOf { it.downloadedBytes }

    /** Ruang kosong (byte) di penyimpanan internal app — untuk estimasi sebelum unduh. */
    fun usableSpaceBytes(context: Context): Long =
        try {
            StatFs(context.applicationContext.filesDir.path).availableBytes
        } catch (e: Exception) {
            // If free space cannot be read it is treated as unlimited, so the space check in
            // startDownload lets the download through.
            Long.MAX_VALUE
        }

    /** Hasil percobaan mulai unduhan. */
    sealed interface StartResult {
        /** Unduhan dikirim ke DownloadService (berjalan di latar). */
        data object Started : StartResult

        /** Video ini sudah masuk antrean/terunduh → tidak diulang (hindari dobel). */
        data object AlreadyExists : StartResult

        /** Ruang penyimpanan perangkat tidak cukup untuk menyimpan video. Bukan kuota. */
        data class NotEnoughSpace(val neededBytes: Long, val freeBytes: Long) : StartResult
    }

    // --- Aksi --------------------------------------------------------------------

    /** Minta unduh video (berjalan di latar; tidak blocking). Dedupe + cek ruang disk. */
    fun startDownload(context: Context, video: Api.Video): StartResult {
        val existing = query(context, video.id)
        // Corrupt: completed with a byte count that misses the video's size. Read from the video,
        // not the metadata, which a removeDownload just before (Unduh Ulang) has already dropped.
        val corrupt = existing != null && existing.isCompleted && video.sizeBytes > 0 &&
            existing.downloadedBytes != video.sizeBytes
        // Only a failed or corrupt entry may be retried. Queued, running, stopped and intact
        // completed entries return AlreadyExists.
        if (existing != null && !existing.isFailed && !corrupt) return StartResult.AlreadyExists
        // The failed or corrupt entry is removed first so that the add below starts a fresh
        // download for the same id (the service's removal is asynchronous).
        if (existing?.isFailed == true || corrupt) {
            // Bersihkan entri gagal dulu → unduh ulang dari awal.
            DownloadService.sendRemoveDownload(
                context, SelnorioDownloadService::class.java, video.id.toString(), false,
            )
        }
        // Cek ruang kosong sebelum menjadwalkan unduhan besar. Hindari DownloadRequest dan
        // HTTP request bila disk jelas tidak cukup.
        if (video.sizeBytes > 0L) {
            // A sizeBytes of 0 or less means the size is unknown, and this check is skipped.
            val available = usableSpaceBytes(context)
            if (video.sizeBytes > available) return StartResult.NotEnoughSpace(video.sizeBytes, available)
        }
        // Simpan metadata (judul/thumbnail/ukuran) untuk queryAll.
        saveMeta(context, video)
        val request = DownloadRequest.Builder(
            video.id.toString(), Uri.parse(Api.downloadUrl(video.id)),
        )
            .setCustomCacheKey("video-${video.id}")
            .setData(video.title.toByteArray(Charsets.UTF_8)) // judul → fallback di queryAll
            .build()
        // The final true starts the service in the foreground so the download keeps running in the
        // background.
        DownloadService.sendAddDownload(
            context, SelnorioDownloadService::class.java, request, true,
        )
        return StartResult.Started
    }

    fun pauseDownload(context: Context, videoId: Long) {
        DownloadService.sendSetStopReason(
            context, SelnorioDownloadService::class.java, videoId.toString(),
            STOP_REASON_PAUSED, true,
        )
    }

    fun resumeDownload(context: Context, videoId: Long) {
        DownloadService.sendSetStopReason(
            context, SelnorioDownloadService::class.java, videoId.toString(),
            Download.STOP_REASON_NONE, true,
        )
    }

    fun removeDownload(context: Context, videoId: Long) {
        DownloadService.sendRemoveDownload(
            context, SelnorioDownloadService::class.java, videoId.toString(), false,
        )
        // Metadata is dropped right away, while the service removes the download asynchronously.
        // Until then queryAll falls back to the title stored in the request data.
        removeMeta(context, videoId)
    }

    /** Hapus semua unduhan & metadatanya. */
    fun removeAllDownloads(context: Context) {
        // Only entries returned by queryAll are removed, so requests with non-numeric ids stay in
        // the index.
        queryAll(context).forEach { download ->
            DownloadService.sendRemoveDownload(
                context, SelnorioDownloadService::class.java, download.videoId.toString(), false,
            )
            removeMeta(context, download.videoId)
        }
    }

    /**
     * Bila user bukan premium, hapus semua unduhan offline.
     * Mengembalikan true bila ada unduhan yang dihapus.
     */
    fun enforceOfflineExpiry(context: Context): Boolean {
        val appContext = context.applicationContext
        // Premium users keep their downloads, and the index is not touched.
        if (SessionStore(appContext).isPremiumActive()) return false
        // With nothing stored no remove commands are sent, so true always means something was
        // removed.
        if (queryAll(context).isEmpty()) return false
        removeAllDownloads(context)
        return true
    }
}
