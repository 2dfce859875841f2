/*
 * Turns queued media requests into offline downloads from a foreground service. Each start command
 * adds the media JSON and a quality to an in-memory queue, and one coroutine drains it in order:
 * it asks the server to prepare the media, polls the transcode status for HLS sources, saves
 * subtitles to local files and hands a DownloadRequest to OfflineService. Progress and results are
 * written to api.store under "preparing" and "downloadMessage". The working flag keeps a single
 * drain loop alive, and the service leaves the foreground and stops itself once the queue is
 * empty.
 */
package com.ixbelix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class PrepareService : Service() {
    /**
     * SupervisorJob keeps the scope usable if one launched coroutine fails. The Main dispatcher
     * means queue and working are changed on the same thread that runs onStartCommand.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Pairs of media JSON and requested quality in arrival order; the same media can be queued
     * twice.
     */
    private val queue = ArrayDeque<Pair<JSONObject, String>>()
    /**
     * True while a drain coroutine runs, so later starts only enqueue.
     */
    private var working = false

    override fun onCreate() {
        super.onCreate()
        Offline.init(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("ixbelix_prepare", "Preparando downloads", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    private fun notification(text: String): Notification = NotificationCompat.Builder(this, "ixbelix_prepare")
        .setSmallIcon(R.drawable.ic_download)
        .setContentTitle("IxbeLix · preparando download")
        .setContentText(text)
        .setOngoing(true)
        .build()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start, even when the intent carries no media.
        startForeground(4002, notification("Preparando vídeo completo para assistir offline"))
        // A null intent or a missing "media" extra adds nothing, and a missing quality falls back
        // to "auto". Malformed JSON throws here, outside the loop's try.
        intent?.getStringExtra("media")?.let { raw -> queue += JSONObject(raw) to (intent.getStringExtra("quality") ?: "auto") }
        if (!working) {
            working = true
            scope.launch {
                while (queue.isNotEmpty()) {
                    val (media, quality) = queue.removeFirst()
                    val api = Api(this@PrepareService)
                    val taskId = api.downloadId(text(media, "id"))
                    api.store.write("preparing", text(media, "title"))
                    var endpoints = JSONObject()
                    try {
                        val prepared = api.request("/api/tv/play/${Uri.encode(text(media, "id"))}?quality=${Uri.encode(quality)}&download=1")
                        endpoints = obj(prepared, "endpoints")
                        if (text(prepared, "mode") == "hls") {
                            // Keep the transcode session alive and poll its status until it is ready.
                            var ready = false
                            // With a 5000 ms delay per pending round, 1440 rounds wait about 7200
                            // s (two hours) plus request time. repeat cannot break, so after
                            // "ready" the remaining rounds return at once.
                            repeat(1440) {
                                if (ready) return@repeat
                                api.request(text(endpoints, "heartbeat"), JSONObject().put("mediaId", text(media, "id")))
                                val status = api.request("/api/transcode/${Uri.encode(text(media, "id"))}/status?session=${Uri.encode(text(prepared, "playbackSession"))}")
                                when (text(status, "state")) {
                                    "ready" -> ready = true
                                    "error" -> throw IllegalStateException("Não foi possível preparar este vídeo.")
                                    else -> delay(5000)
                                }
                            }
                            if (!ready) throw IllegalStateException("A preparação demorou demais. Tente novamente.")
                        }
                        // Built from a copy of media, so the queued object is left unchanged.
                        val payload = JSONObject(media.toString())
                            .put("userId", api.userId)
                            .put("profileId", api.profile)
                            .put("heartbeat", text(endpoints, "heartbeat"))
                            .put("release", text(endpoints, "release"))
                            .put("subtitles", prepared.optJSONArray("subtitles"))
                        val locals = JSONArray()
                        items(prepared, "subtitles").forEachIndexed { index, subtitle ->
                            // A subtitle that cannot be saved is skipped.
                            runCatching {
                                // Named from the task id's hash and the subtitle index, e.g.
                                // "<hash>-0.vtt", so preparing the same media again overwrites the
                                // same files. Because failed subtitles are skipped, positions in
                                // localSubtitles can differ from the server list.
                                val file = File(File(filesDir, "offline-subtitles").apply { mkdirs() }, "${taskId.hashCode()}-$index.vtt")
                                withContext(Dispatchers.IO) { file.writeBytes(api.subtitle(text(subtitle, "url"))) }
                                locals.put(JSONObject(subtitle.toString()).put("url", Uri.fromFile(file).toString()))
                            }
                        }
                        payload.put("localSubtitles", locals)
                        // The source URL goes through api.absolute, and its MIME type follows the
                        // same mode check as the polling.
                        val request = DownloadRequest.Builder(taskId, Uri.parse(api.absolute(text(prepared, "sourceUrl"))))
                            .setMimeType(if (text(prepared, "mode") == "hls") "application/x-mpegURL" else "video/mp4")
                            .setData(payload.toString().toByteArray())
                            .build()
                        DownloadService.sendAddDownload(this@PrepareService, OfflineService::class.java, request, true)
                        api.store.write("downloadMessage", "Download iniciado: ${text(media, "title")}")
                    } catch (error: Exception) {
                        api.store.write("downloadMessage", when (error) {
                            is CancellationException -> "Preparação cancelada."
                            is ApiError -> error.message.orEmpty()
                            else -> "Não foi possível preparar o download. Tente novamente."
                        })
                        // Release is sent only if prepare returned endpoints, and a failing
                        // release call is ignored.
                        text(endpoints, "release").takeIf { it.isNotEmpty() }?.let { runCatching { api.request(it, JSONObject()) } }
                        // A cancellation from onDestroy ends the loop, so no queued item runs after it.
                        if (error is CancellationException) throw error
                    } finally {
                        // Runs on success, failure and cancellation, so the "preparing" title is
                        // always cleared.
                        api.store.write("preparing", "")
                    }
                }
                // Reached only when the queue empties; a cancellation leaves the loop before this
                // line.
                working = false
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // The service is not restarted after being killed, and the queue is lost.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancels the drain loop at its next suspension point.
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
