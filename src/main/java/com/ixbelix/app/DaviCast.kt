/*
 * Tracks one Chromecast playback tied to a server playback session and keeps its progress saved to
 * the viewer's profile. start asks the server for a cast source, loads it on the receiver with the
 * session id in customData, and only then stores the response in data and the Api in api and
 * starts CastSyncService. sync does nothing until start has set api; it reads the receiver
 * position into lastPosition and posts progress plus a heartbeat. finish clears that state at once
 * and saves final progress and releases the session in the background. Receiver readings count
 * only when matches confirms the loaded media belongs to the current session.
 */
package com.ixbelix.app

import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.media.RemoteMediaClient

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONObject

object DaviCast {
    /**
     * Main.immediate keeps every state change on the main thread, and SupervisorJob stops one
     * failed launched save from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var api: Api? = null
    var data: JSONObject = JSONObject()
        private set
    /**
     * Compose state, so observing UI recomposes when sync or syncFailed changes the text.
     */
    var syncMessage by mutableStateOf("Aguardando confirmação da TV"); private set
    private var lastPosition = 0.0
    private var lastSave = 0L
    private var saving = false

    fun syncFailed() { syncMessage = "Sem conexão para salvar. Reconecte o celular." }
    /**
     * Active exactly while data holds a non-empty playbackSession; start fills data and finish
     * resets it to an empty object.
     */
    val active: Boolean get() = text(data, "playbackSession").isNotEmpty()

    /**
     * Any exception from getSharedInstance becomes null, the same result as having no connected
     * session.
     */
    fun client(context: Context): RemoteMediaClient? = runCatching {
        CastContext.getSharedInstance(context).sessionManager.currentCastSession
            ?.takeIf { it.isConnected }?.remoteMediaClient
    }.getOrNull()

    /**
     * True only when the receiver's media carries the ixbelixSession value start wrote into
     * customData and it equals the current playbackSession.
     */
    fun matches(context: Context): Boolean {
        val receiver = client(context) ?: return false
        val custom = receiver.mediaInfo?.customData ?: return false
        return active && text(custom, "ixbelixSession") == text(data, "playbackSession")
    }

    /**
     * The receiver reports milliseconds into the cast stream, and the server's
     * positionOffsetSeconds is added: offset 120.0 with 30500 ms gives 150.5. While the player is
     * idle or the media does not match, the last computed value is returned.
     */
    fun position(context: Context): Double {
        val receiver = client(context)
        if (matches(context) && receiver?.mediaStatus != null) {
            val status = receiver.mediaStatus
            if (status == null || status.playerState != MediaStatus.PLAYER_STATE_IDLE) {
                lastPosition = data.optDouble("positionOffsetSeconds") + (receiver.approximateStreamPosition / 1000.0)
            }
        }
        return lastPosition
    }

    suspend fun start(context: Context, owner: Api, mediaId: String, session: String, at: Double, quality: String) {
        if (active) error("Encerre a transmissão anterior antes de iniciar outra.")
        val receiver = client(context) ?: error("Conecte ao Chromecast e tente novamente.")
        val response = owner.request(
            "/api/cast/${encode(mediaId)}",
            JSONObject().put("playbackSession", session).put("startAt", at).put("quality", quality)
        )
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply {
            putString(MediaMetadata.KEY_TITLE, text(obj(response, "media"), "title"))
        }
        val media = MediaInfo.Builder(owner.absolute(text(response, "sourceUrl")))
            .setContentType("application/x-mpegURL")
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setMetadata(metadata)
            .setCustomData(JSONObject().put("ixbelixSession", session).put("mediaId", mediaId).put("offset", response.optDouble("positionOffsetSeconds")))
            .build()
        // Bridges the load callback to the coroutine; the isActive check skips resuming after
        // cancellation. On failure data and api stay unchanged, so active stays false.
        suspendCancellableCoroutine<Unit> { done ->
            receiver.load(MediaLoadRequestData.Builder().setMediaInfo(media).setAutoplay(true).build()).setResultCallback { result ->
                if (done.isActive) if (result.status.isSuccess) done.resume(Unit) else done.resumeWithException(IllegalStateException("O Chromecast não conseguiu abrir o vídeo (${result.status.statusCode})."))
            }
        }
        api = owner
        data = response
        // Zeroing lastSave lets the first sync pass the five-second throttle immediately.
        lastPosition = at; lastSave = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(Intent(context, CastSyncService::class.java))
        else context.startService(Intent(context, CastSyncService::class.java))
    }

    suspend fun sync(context: Context, force: Boolean = false) {
        val owner = api ?: return
        // A sync arriving while a save is still suspended returns instead of overlapping it.
        if (saving) return
        val receiver = client(context)
        val matching = matches(context)
        val status = receiver?.mediaStatus
        // When the receiver reports playback finished, the full duration is saved as the position.
        if (matching && status != null && status.idleReason == MediaStatus.IDLE_REASON_FINISHED) lastPosition = obj(data, "media").optDouble("duration")
        else if (matching && status != null && status.playerState != MediaStatus.PLAYER_STATE_IDLE) position(context)
        // Unless forced, save at most once every five seconds
        if (!force && System.currentTimeMillis() - lastSave < 5_000) return
        // If either call throws, the exception reaches the caller and lastSave stays old, so the
        // next sync retries at once; finally still clears saving.
        saving = true
        try {
            owner.saveProgress(text(obj(data, "media"), "id"), lastPosition, obj(data, "media").optDouble("duration"))
            owner.request(text(obj(data, "endpoints"), "heartbeat"), JSONObject().put("mediaId", text(obj(data, "media"), "id")), 8_000)
            lastSave = System.currentTimeMillis()
            syncMessage = "Progresso salvo no seu perfil"
        } finally { saving = false }
    }

    fun finish(context: Context, stopReceiver: Boolean = false) {
        if (!active) return
        val owner = api; val old = data; val position = position(context)
        val duration = obj(old, "media").optDouble("duration")
        if (stopReceiver && matches(context)) client(context)?.stop()
        // Cleared before the launched work so active turns false immediately; the coroutine uses
        // the copies captured above.
        data = JSONObject(); api = null
        scope.launch {
            if (owner != null) {
                // Each call is wrapped separately so a failed save still lets release run;
                // failures are dropped.
                runCatching { owner.saveProgress(text(obj(old, "media"), "id"), position, duration) }
                runCatching { owner.request(text(obj(old, "endpoints"), "release"), JSONObject(), 8_000) }
            }
        }
        context.stopService(Intent(context, CastSyncService::class.java))
    }
}
