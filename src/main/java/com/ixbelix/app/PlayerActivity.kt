/*
 * Plays one title in an ExoPlayer whose media source reads through Offline's data source, either
 * from a download named by the "offline" extra or from a play session the server returns for the
 * "id" extra. Both paths end in start(), which seeds the resume position and starts a 15-second
 * loop that saves progress while playing; the online path also runs a 20-second heartbeat. A
 * Compose overlay over the PlayerView draws controls, cast state and errors from the
 * mutableStateOf fields, so setting them from any method redraws it. The repeating jobs are kept
 * in tasks and cancelled in onDestroy, after a last progress save and before the player is
 * released.
 */
package com.ixbelix.app

import android.app.PictureInPictureParams
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Plays a title online (extra "id") from the server, or a download (extra "offline") from the
 * cache with no network.
 */
class PlayerActivity : ComponentActivity() {
    lateinit var api: Api
    /**
     * Stays empty until playOnline or playOffline fills it; saveProgress and cast send it to the
     * server.
     */
    var mediaId = ""
    lateinit var player: ExoPlayer
    var pip = false
    var physicalPortrait = true
    /**
     * rotate sets awaitingPortrait when it forces portrait and clears landscapeObserved when it
     * forces landscape.
     */
    var awaitingPortrait = false
    var landscapeObserved = false
    /**
     * These three are Compose state, so Overlay recomposes when any of them changes.
     */
    private var shownError by mutableStateOf("")
    private var shownControls by mutableStateOf(true)
    /**
     * Starts from DaviCast.active, so a cast already running when the player opens shows the stop
     * action.
     */
    private var casting by mutableStateOf(DaviCast.active)
    /**
     * An empty object until playOnline succeeds; saveProgress treats length() == 0 as no online
     * session to report to.
     */
    private var session = JSONObject()
    /**
     * The download id; non-null selects offline playback and a data source with no upstream.
     */
    private var offline: String? = null
    private lateinit var view: PlayerView
    private lateinit var orientation: PlayerOrientationListener
    private val tasks = mutableListOf<Job>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = Api(this)
        Offline.init(this)
        // Read before the player is built, because offline != null decides the data source.
        offline = intent.getStringExtra("offline")
        setContentView(R.layout.cinema_player)
        // Files (saved subtitles) are read directly; everything else goes through the cache, with
        // the API headers online and no upstream offline.
        player = ExoPlayer.Builder(this).setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(this, Offline.dataSource(api, offline != null)))).build()
        view = findViewById<PlayerView>(R.id.player_view).also { it.player = player }
        findViewById<ComposeView>(R.id.player_overlay).setContent { Overlay(intent.getStringExtra("title").orEmpty()) }
        orientation = PlayerOrientationListener(this).also { it.enable() }
        val id = offline
        // The online path does network work, so it runs on PlaybackTasks.scope; the offline path
        // reads local data and runs here.
        if (id != null) playOffline(id) else tasks += PlaybackTasks.scope.launch { playOnline() }
    }

    /**
     * An empty stored value means "auto".
     */
    private fun quality() = api.store.read("quality").ifEmpty { "auto" }

    private suspend fun playOnline() {
        mediaId = intent.getStringExtra("id").orEmpty()
        try {
            session = api.request("/api/tv/play/${encode(mediaId)}?quality=${encode(quality())}")
            val subtitles = items(session, "subtitles").map { subtitle(api.absolute(text(it, "url")), it) }
            // Only "hls" sets a MIME type; null lets ExoPlayer infer the format from the URI.
            start(MediaItem.Builder().setUri(api.absolute(text(session, "sourceUrl"))).setMimeType(if (text(session, "mode") == "hls") MimeTypes.APPLICATION_M3U8 else null).setSubtitleConfigurations(subtitles).build(), session.optDouble("positionSeconds", 0.0))
            // An empty heartbeat endpoint becomes null.
            val heartbeat = HeartbeatSender(this, text(obj(session, "endpoints"), "heartbeat").ifEmpty { null })
            tasks += PlaybackTasks.scope.launch { while (true) { delay(20_000); heartbeat.send() } }
        } catch (cause: Exception) {
            // ApiError messages are shown as given; any other failure gets the generic text, and
            // the controls stay visible so the user can leave.
            setError(if (cause is ApiError) cause.message.orEmpty() else "Não foi possível abrir o vídeo.")
            setControls(true)
        }
    }

    private fun playOffline(id: String) {
        // setError returns Unit, so a missing download shows the message and stops here.
        val download = Offline.manager.downloadIndex.getDownload(id) ?: return setError("Download não encontrado.")
        val meta = Offline.metadata(download)
        mediaId = text(meta, "id")
        // The position saved by saveProgress in offline mode; a missing or unreadable record
        // becomes an empty object, so playback starts at 0.
        val pending = runCatching { JSONObject(api.store.read("pending:$id")) }.getOrDefault(JSONObject())
        // Local subtitle URLs are used as stored, without api.absolute.
        start(download.request.toMediaItem().buildUpon().setSubtitleConfigurations(items(meta, "localSubtitles").map { subtitle(text(it, "url"), it) }).build(), pending.optDouble("seconds", 0.0))
    }

    private fun subtitle(url: String, json: JSONObject) = MediaItem.SubtitleConfiguration.Builder(Uri.parse(url)).setMimeType(MimeTypes.TEXT_VTT).setLanguage(text(json, "language")).setLabel(text(json, "label")).build()

    private fun start(item: MediaItem, seconds: Double) {
        // Seconds become milliseconds, e.g. 12.5 gives 12500.
        player.setMediaItem(item, (seconds * 1000).toLong())
        player.prepare()
        player.play()
        // Saves only while playing, so a paused player does not write the same position again.
        tasks += PlaybackTasks.scope.launch { while (true) { delay(15_000); if (player.isPlaying) saveProgress() } }
    }

    /** Online the server keeps the position; offline the store does, until refreshAccount sends it. */
    private fun saveProgress() {
        val seconds = player.currentPosition / 1000.0
        // An unknown duration is negative in ExoPlayer and is clamped to 0.
        val duration = player.duration.coerceAtLeast(0) / 1000.0
        val id = offline
        // Failures in the online save are dropped by runCatching.
        if (id != null) api.store.write("pending:$id", JSONObject().put("id", mediaId).put("seconds", seconds).put("duration", duration).toString())
        else if (session.length() > 0) PlaybackTasks.scope.launch { runCatching { api.saveProgress(mediaId, seconds, duration) } }
    }

    fun setError(text: String) { shownError = text }

    fun setControls(shown: Boolean) {
        shownControls = shown
        // Also drives PlayerView's own controller, so both sets of controls show and hide
        // together.
        if (shown) view.showController() else view.hideController()
    }

    fun toggleControls() = setControls(!shownControls)

    /**
     * direction is -1 or 1; from 4000 ms a back skip gives -6000, clamped to 0.
     */
    fun skipTenSeconds(direction: Int) = player.seekTo((player.currentPosition + direction * 10_000L).coerceAtLeast(0))

    /** Turns the screen the other way; PlayerOrientationListener gives it back to the sensor later. */
    private fun rotate() {
        // Forcing the opposite orientation sets the flags the orientation listener uses to know
        // when to hand back to the sensor.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            awaitingPortrait = true
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            landscapeObserved = false
        }
    }

    private fun cast() {
        // A second tap while casting ends the cast and returns to local playback.
        if (casting) { DaviCast.finish(this, true); casting = false; return }
        PlaybackTasks.scope.launch {
            try {
                // Sends the current position, so the TV continues from where the phone was; the
                // local player pauses only once start succeeds.
                DaviCast.start(this@PlayerActivity, api, mediaId, text(session, "playbackSession"), player.currentPosition / 1000.0, quality())
                player.pause()
                casting = true
                setError("")
            } catch (cause: Exception) { setError(cause.message ?: "Não foi possível transmitir.") }
        }
    }

    @Composable
    private fun Overlay(title: String) {
        Column(Modifier.fillMaxSize()) {
            if (shownControls) Row(Modifier.fillMaxWidth().background(ink.copy(alpha = .6f)).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(::finish) { CinemaIcon("back", "Sair do player") }
                Text(title, Modifier.weight(1f), color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                IconButton(::rotate) { CinemaIcon("film", "Girar a tela") }
                IconButton(::cast) { CinemaIcon("tv", if (casting) "Parar a transmissão" else "Transmitir para a TV", tint = if (casting) purple else Color.White) }
            }
            // Double tap on either half skips ten seconds that way; a single tap shows or hides the controls.
            Row(Modifier.weight(1f).fillMaxWidth()) {
                // Keyed on Unit, so the handler is installed once and not restarted on
                // recomposition.
                Box(Modifier.weight(1f).fillMaxHeight().pointerInput(Unit, TapSkipHandler(this@PlayerActivity, -1)))
                Box(Modifier.weight(1f).fillMaxHeight().pointerInput(Unit, TapSkipHandler(this@PlayerActivity, 1)))
            }
            if (casting) Text(DaviCast.syncMessage, Modifier.fillMaxWidth().background(panel).padding(12.dp), color = Color.White, fontSize = 13.sp)
            if (shownError.isNotEmpty()) Text(shownError, Modifier.fillMaxWidth().background(Color(0xE6000000)).padding(12.dp), color = Color.White, fontSize = 13.sp)
            Spacer(Modifier.height(72.dp))
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Picture-in-picture needs API 26 and is entered only while playing.
        if (player.isPlaying && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) enterPictureInPictureMode(PictureInPictureParams.Builder().build())
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        pip = isInPictureInPictureMode
        // The overlay controls are hidden while in picture-in-picture.
        setControls(!pip)
    }

    override fun onDestroy() {
        // Runs first, while the player still has a position to read.
        saveProgress()
        tasks.forEach { it.cancel() }
        orientation.disable()
        // A cast that took the session over releases it itself when it finishes.
        text(obj(session, "endpoints"), "release").takeIf { it.isNotEmpty() && !DaviCast.active }?.let { PlaybackTasks.scope.launch { runCatching { api.request(it, JSONObject(), 8000) } } }
        // Released last, after every step that reads the player.
        player.release()
        super.onDestroy()
    }
}
