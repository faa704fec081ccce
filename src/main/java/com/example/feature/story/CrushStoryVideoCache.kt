/*
 * Keeps one shared on-disk video cache and a caching data-source factory, and uses them to build
 * media sources, players and background preloads for story videos. getCache lazily creates the
 * SimpleCache. getCacheDataSourceFactory wraps that cache around an OkHttp-backed upstream. The
 * media sources, players and preloads built here all read and write through that one factory, so
 * bytes a preload fetched can be served to later playback. Preloads run on an IO scope and are
 * tracked per URL so the same URL is not preloaded twice at once.
 */
package com.example.feature.story

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.example.core.api.CrushApiClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object CrushStoryVideoCache {
    private const val TAG = "CrushStoryVideoCache"
    /**
     * A preload fetches only the first 2 MiB (2,097,152 bytes) of each video.
     */
    private const val PRELOAD_BYTES = 2 * 1024 * 1024L // 2MB
    /**
     * The total cache is capped at 104,857,600 bytes; beyond that the least recently used content
     * is evicted.
     */
    private const val MAX_CACHE_BYTES = 100 * 1024 * 1024L // 100MB cache

    /**
     * Volatile so the unlocked null check in getCache sees a fully built instance.
     */
    @Volatile
    private var simpleCache: SimpleCache? = null

    @Volatile
    private var cacheDataSourceFactory: CacheDataSource.Factory? = null

    /**
     * Preloads run on the IO dispatcher, apart from any caller's lifecycle.
     */
    private val preloadScope = CoroutineScope(Dispatchers.IO + Job())
    /**
     * Maps each URL to its running preload job; guarded by locking on the map itself.
     */
    private val activePreloads = mutableMapOf<String, Job>()

    fun getCache(context: Context): SimpleCache {
        // Double-checked locking: a lock-free fast path, then a recheck under the lock, so only
        // one SimpleCache is built, since a cache folder can be held by just one SimpleCache at a
        // time.
        return simpleCache ?: synchronized(this) {
            simpleCache ?: run {
                val cacheDir = File(context.applicationContext.cacheDir, "crush_story_video_cache")
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs()
                }
                val evictor = LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES)
                val databaseProvider = StandaloneDatabaseProvider(context.applicationContext)
                SimpleCache(cacheDir, evictor, databaseProvider).also { simpleCache = it }
            }
        }
    }

    fun getCacheDataSourceFactory(context: Context): CacheDataSource.Factory {
        // Same double-checked pattern; the nested getCache call locks the same monitor, which
        // works because synchronized is reentrant.
        return cacheDataSourceFactory ?: synchronized(this) {
            cacheDataSourceFactory ?: run {
                val cache = getCache(context)
                val appContext = context.applicationContext

                val okHttpClient = CrushApiClient.getOkHttpClient(appContext)
                val httpDataSourceFactory = OkHttpDataSource.Factory(okHttpClient)

                // DefaultDataSource sends http(s) URIs to the OkHttp source and handles local
                // schemes such as file or content itself.
                val upstreamFactory = DefaultDataSource.Factory(appContext, httpDataSourceFactory)

                CacheDataSource.Factory()
                    .setCache(cache)
                    .setUpstreamDataSourceFactory(upstreamFactory)
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                    .also {
                        cacheDataSourceFactory = it
                    }
            }
        }
    }

    fun buildMediaSource(context: Context, uri: Uri): MediaSource {
        val dataSourceFactory = getCacheDataSourceFactory(context)
        val mediaItem = MediaItem.fromUri(uri)
        return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
    }

    fun createOptimizedPlayer(context: Context): ExoPlayer {
        val appContext = context.applicationContext
        val dataSourceFactory = getCacheDataSourceFactory(appContext)
        // Players built here read through the shared cache, so preloaded bytes are reused.
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)

        // Playback starts once 300 ms is buffered (800 ms after a rebuffer), and loading keeps
        // between 1.5 s and 12 s ahead.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                1500, // minBufferMs
                12000, // maxBufferMs
                300,  // bufferForPlaybackMs
                800   // bufferForPlaybackAfterRebufferMs
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        return ExoPlayer.Builder(appContext)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .build()
    }

    fun preloadVideoUrl(context: Context, url: String?) {
        if (url.isNullOrBlank()) return
        val appContext = context.applicationContext

        synchronized(activePreloads) {
            // A URL already being preloaded is skipped; once its job ends and is removed, a later
            // call preloads it again.
            if (activePreloads.containsKey(url)) return
            
            val job = preloadScope.launch {
                // Writes the first PRELOAD_BYTES of the video into the shared cache
                try {
                    val dataSpec = DataSpec.Builder()
                        .setUri(Uri.parse(url))
                        .setLength(PRELOAD_BYTES)
                        .build()
                    val dataSource = getCacheDataSourceFactory(appContext).createDataSource()
                    // cache() blocks this IO thread until the requested range is written to the
                    // cache.
                    CacheWriter(dataSource, dataSpec, null, null).cache()
                } catch (e: Exception) {
                    Log.w(TAG, "Video preload failed", e)
                } finally {
                    // Runs on success or failure, so a failed URL can be retried later.
                    synchronized(activePreloads) {
                        activePreloads.remove(url)
                    }
                }
            }
            // The job's finally block waits on this same lock, so its remove always runs after
            // this put, even if the download ends at once.
            activePreloads[url] = job
        }
    }

}
