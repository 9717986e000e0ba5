package id.selnorio.app.download

import androidx.media3.exoplayer.offline.Download

// --- Status unduhan (Media3) ---------------------------------------------------

/** Ringkasan status satu unduhan. */
data class SelnorioDownload(
    val videoId: Long,
    val state: Int,
    val percent: Float,       // 0..100, atau -1 bila tidak diketahui
    val downloadedBytes: Long,
    val totalBytes: Long,     // panjang file (Content-Length, atau sizeBytes bila belum diketahui)
    val failureReason: Int,
    val title: String,
    val thumbUrl: String,
    val sizeBytes: Long,
    val isCorrupt: Boolean,
) {
    /**
     * state holds Media3 Download.STATE_* values, and these flags compare against them.
     */
    val isCompleted: Boolean get() = state == Download.STATE_COMPLETED
    val isFailed: Boolean get() = state == Download.STATE_FAILED
    val isDownloading: Boolean get() = state == Download.STATE_DOWNLOADING
    val isQueued: Boolean get() = state == Download.STATE_QUEUED
    /**
     * Covers any nonzero stop reason, including the user pause set by Downloads.pauseDownload.
     */
    val isStopped: Boolean get() = state == Download.STATE_STOPPED // termasuk dijeda user
}
