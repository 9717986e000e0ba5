package id.selnorio.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DownloadManager
import id.selnorio.app.net.SessionStore
import java.io.File
import java.util.concurrent.Executors

/**
 * Process-wide Media3 singletons. The HTTP data source attaches the session token to
 * every request it makes.
 */
class SelnorioApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so instance is already set when the eager download manager setup below
        // runs.
        instance = this
        // Create the background-download notification channel up front.
        createDownloadNotificationChannel()
        // Initialise the download manager eagerly, before any Activity runs.
        downloadManager(this)
    }

    private fun createDownloadNotificationChannel() {
        // Notification channels exist only from API 26; older versions need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                DOWNLOAD_CHANNEL_ID,
                getString(R.string.download_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = getString(R.string.download_channel_description) }
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    companion object {
        lateinit var instance: SelnorioApp
            private set

        /** Persists download/cache metadata. Must be the same instance for manager + cache. */
        @Volatile private var databaseProvider: StandaloneDatabaseProvider? = null

        @Volatile private var httpFactory: DataSource.Factory? = null

        /**
         * Single on-disk cache that downloads write and offline play reads (streaming goes straight to
         * HTTP). Nothing is evicted: a span dropped from it would be lost from a completed download.
         */
        @Volatile private var downloadCache: Cache? = null

        @Volatile private var manager: DownloadManager? = null

        const val DOWNLOAD_CHANNEL_ID = "selnorio_downloads"

        /**
         * Double-checked locking: the volatile read skips the lock once set, and the re-check
         * inside the lock ensures only one instance is created.
         */
        fun databaseProvider(context: Context): StandaloneDatabaseProvider =
            databaseProvider ?: synchronized(this) {
                databaseProvider ?: StandaloneDatabaseProvider(context.applicationContext)
                    .also { databaseProvider = it }
            }

        fun downloadCache(context: Context): Cache =
            downloadCache ?: synchronized(this) {
                // Media3 allows one SimpleCache per directory at a time, so this must stay a
                // process-wide singleton.
                downloadCache ?: SimpleCache(
                    File(context.applicationContext.filesDir, "selnorio-cache"),
                    NoOpCacheEvictor(),
                    databaseProvider(context),
                ).also { downloadCache = it }
            }

        fun httpDataSourceFactory(context: Context): DataSource.Factory =
            httpFactory ?: synchronized(this) {
                httpFactory ?: TokenHttpDataSourceFactory(
                    tokenProvider = { SessionStore(context.applicationContext).token },
                ).also { httpFactory = it }
            }

        /**
         * A new factory on each call, but every one shares the same cache and HTTP factory.
         */
        fun cacheDataSourceFactory(context: Context): CacheDataSource.Factory =
            CacheDataSource.Factory()
                .setCache(downloadCache(context))
                .setUpstreamDataSourceFactory(httpDataSourceFactory(context))
                // Ignore cache read errors and fetch fresh rather than failing playback.
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

        fun downloadManager(context: Context): DownloadManager =
            manager ?: synchronized(this) {
                // The nested provider calls re-enter the same monitor, which is allowed because
                // synchronized is reentrant.
                manager ?: DownloadManager(
                    context.applicationContext,
                    databaseProvider(context),
                    downloadCache(context),
                    httpDataSourceFactory(context),
                    Executors.newFixedThreadPool(4),
                ).also { m ->
                    m.maxParallelDownloads = 3
                    // Published only after configuration, so other threads never see a manager
                    // without the parallel limit.
                    manager = m
                }
            }
    }
}
