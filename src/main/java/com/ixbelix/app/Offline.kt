/*
 * Builds one on-device media cache and one download manager, then offers helpers to list, queue,
 * remove and play downloaded media. `init` must run before `cache` or `manager` is read. The
 * `started` flag makes repeat calls, such as the one from OfflineService, reuse the same objects,
 * since Media3 lets only one SimpleCache open a folder. Each download's request data holds JSON
 * that `metadata` parses. That JSON ties the download to a user and profile and gives the
 * endpoints for the heartbeat and release calls, which run on a main-thread scope.
 */
package com.ixbelix.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Requirements
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Offline {
  private lateinit var context: Context
  lateinit var cache: SimpleCache
    private set
  lateinit var manager: DownloadManager
    private set
  private var started = false
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  fun init(ctx: Context) {
    if (started) return
    started = true
    context = ctx.applicationContext
    val database = StandaloneDatabaseProvider(context)
    // NoOpCacheEvictor never evicts, so files stay until their download is removed.
    cache = SimpleCache(File(context.filesDir, "offline-media"), NoOpCacheEvictor(), database)
    val http = DefaultHttpDataSource.Factory().setConnectTimeoutMs(20000).setReadTimeoutMs(60000)
    // Only the configured server may be downloaded from; its auth headers are added to every request.
    val source = ResolvingDataSource.Factory(http) { spec ->
      val allowed = Uri.parse(Api(context).server).host
      // A host mismatch makes `require` throw, which fails that download. The server is read again
      // for each request, so it always reflects the current setting.
      require(spec.uri.host == allowed) { "Origem de download inválida." }
      spec.withRequestHeaders(spec.httpRequestHeaders + Api(context).headers())
    }
    manager = DownloadManager(context, database, cache, source, Executors.newFixedThreadPool(2))
    // Only one download runs at a time, even though the executor has two threads.
    manager.maxParallelDownloads = 1
    // Downloads pause while there is no network connection.
    manager.requirements = Requirements(Requirements.NETWORK)
    manager.resumeDownloads()
    manager.addListener(object : DownloadManager.Listener {
      override fun onDownloadChanged(manager: DownloadManager, download: Download, finalException: Exception?) {
        // Only finished or failed downloads trigger the release call. `runCatching` swallows its
        // errors.
        if (download.state != Download.STATE_COMPLETED && download.state != Download.STATE_FAILED) return
        scope.launch { runCatching { val meta = metadata(download); Api(context).request(text(meta,"release"), JSONObject()) } }
      }
    })
    // Sends a heartbeat for the current user's active downloads every 20 seconds.
    scope.launch {
      // The scope is never cancelled, so this loop runs for the life of the process.
      while (true) {
        val api = Api(context)
        manager.currentDownloads.filter { it.state == Download.STATE_DOWNLOADING || it.state == Download.STATE_QUEUED }.forEach {
          val meta = metadata(it)
          // Downloads owned by another user are skipped.
          if (text(meta,"userId") == api.userId) runCatching { api.request(text(meta,"heartbeat"), JSONObject().put("mediaId", text(meta,"id"))) }
        }
        delay(20_000)
      }
    }
  }

  /**
   * Missing or malformed data gives an empty object, so the user and profile checks on it fail.
   */
  fun metadata(download: Download): JSONObject = try { JSONObject(String(download.request.data, Charsets.UTF_8)) } catch (_: Exception) { JSONObject() }

  /**
   * Reads the stored index, so completed and failed downloads are included. Unlike the heartbeat,
   * this matches on both user and profile.
   */
  suspend fun list(api: Api): List<Download> = withContext(Dispatchers.IO) {
    val out = mutableListOf<Download>()
    manager.downloadIndex.getDownloads().use { cursor ->
      while (cursor.moveToNext()) { val item = cursor.download; val meta = metadata(item); if (text(meta,"userId") == api.userId && text(meta,"profileId") == api.profile) out.add(item) }
    }
    out
  }

  /**
   * Preparation is left to PrepareService. The media goes in as a JSON string.
   */
  fun queue(ctx: Context, media: JSONObject, quality: String) {
    ContextCompat.startForegroundService(ctx, Intent(ctx, PrepareService::class.java).putExtra("media", media.toString()).putExtra("quality", quality))
  }
  /**
   * `id` must equal the download request's id. `false` means the service is not started in the
   * foreground.
   */
  fun remove(ctx: Context, id: String) { DownloadService.sendRemoveDownload(ctx, OfflineService::class.java, id, false) }
  /**
   * When `offline` is true there is no upstream, so only cached bytes can play. A null write sink
   * keeps playback from adding to the cache.
   */
  fun dataSource(api: Api, offline: Boolean): CacheDataSource.Factory = CacheDataSource.Factory().setCache(cache)
    .setUpstreamDataSourceFactory(if (offline) null else DefaultHttpDataSource.Factory().setDefaultRequestProperties(api.headers()).setReadTimeoutMs(60000))
    .setCacheWriteDataSinkFactory(null)
}
