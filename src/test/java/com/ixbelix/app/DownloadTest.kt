package com.ixbelix.app

import android.net.Uri
import androidx.media3.common.Player
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.offline.Download
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DownloadTest : AppDriver() {
    /**
     * Set only by download(); a test that closes it must have called download() first.
     */
    private lateinit var app: androidx.test.core.app.ActivityScenario<MainActivity>

    /** Baixar on a film, then waits for its download to end. */
    private fun download(quality: String): Api {
        val api = host.signIn("ana", "ana123", "p1")
        // Written before start so the app finds the quality already chosen.
        api.store.write("quality", quality)
        app = start()
        tab("Filmes")
        click("A Última Estação")
        tab("Baixar para assistir offline")
        // Each of up to 200 rounds advances the app clock by 500 ms and runs started services,
        // giving at most 100 seconds of app time to complete.
        assertTrue(host.idle(500) { api.downloadFor("m1")?.state == Download.STATE_COMPLETED })
        return api
    }

    @Test
    fun downloadIsPreparedFromTheHlsTranscodeWithItsSubtitlesAndListed() {
        val api = download("720p")
        // At least two status requests show that preparation polls the transcode rather than
        // taking the first answer.
        assertTrue(host.server.log.count { it.startsWith("GET /api/transcode/m1/status") } >= 2)
        // HLS segments are fetched with the signed-in user's bearer token, which the server log
        // records at the end of the line.
        assertTrue(host.server.log.any { it.contains("/hls/seg2.ts") && it.endsWith("Bearer ${api.token}") })
        // single() fails on zero or several subtitles; the one kept must point at a local file
        // holding WebVTT text.
        val subtitle = items(Offline.metadata(api.downloadFor("m1")!!), "localSubtitles").single()
        assertTrue(File(android.net.Uri.parse(text(subtitle, "url")).path!!).readText().startsWith("WEBVTT"))
        tab("Downloads")
        see("Pronto para assistir offline")
        see("Download iniciado: A Última Estação")
        click("EXCLUIR")
        see("Nada baixado ainda")
        tab("Voltar ao início")
        click("A Última Estação")
        // After deletion the film page offers Baixar again.
        see("Baixar")
    }

    @Test
    fun cancellingThePreparationStopsIt() {
        host.signIn("ana", "ana123", "p1").store.write("quality", "720p")
        start()
        tab("Filmes")
        click("A Última Estação")
        tab("Baixar para assistir offline")
        tab("Voltar ao catálogo")
        tab("Downloads")
        // The test relies on the preparation still being under way when Downloads opens.
        see("Preparando: A Última Estação")
        click("Cancelar preparação")
        see("Preparação cancelada.")
        gone("Preparando:")
        see("Nada baixado ainda")
    }

    @Test
    fun aFailedDownloadIsRetriedAtTheChosenQuality() {
        val api = host.signIn("ana", "ana123", "p1")
        api.store.write("quality", "720p")
        val meta = JSONObject().put("id", "m1").put("title", "A Última Estação").put("userId", api.userId).put("profileId", api.profile)
        // Offline only downloads from the configured server: this address is another host.
        val elsewhere = DownloadRequest.Builder(api.downloadId("m1"), Uri.parse("https://127.0.0.1:${host.server.port}/media/x/video.mp4")).setData(meta.toString().toByteArray()).build()
        // Sent straight to OfflineService, so the app's own queuing is bypassed and the download
        // fails.
        DownloadService.sendAddDownload(host.app, OfflineService::class.java, elsewhere, false)
        start()
        tab("Downloads")
        see("Falha no download · tente novamente")
        click("TENTAR NOVAMENTE")
        see("Pronto para assistir offline")
        // The retry goes back through the play endpoint at the stored quality, not the failed
        // request's address.
        assertTrue(host.server.log.any { it.contains("/api/tv/play/m1?quality=720p&download=1") })
    }

    @Test
    fun aPausedDownloadResumes() {
        val api = host.signIn("ana", "ana123", "p1")
        val play = runBlocking { api.request("/api/tv/play/m1?quality=auto&download=1") }
        val meta = JSONObject().put("id", "m1").put("title", "A Última Estação").put("userId", api.userId).put("profileId", api.profile)
        val request = DownloadRequest.Builder(api.downloadId("m1"), Uri.parse(api.absolute(text(play, "sourceUrl")))).setData(meta.toString().toByteArray()).build()
        // In Media3 a non-zero stop reason adds the download stopped, which the list shows as
        // Pausado until RETOMAR.
        DownloadService.sendAddDownload(host.app, OfflineService::class.java, request, 1, false)
        start()
        tab("Downloads")
        see("Pausado")
        click("RETOMAR")
        see("Pronto para assistir offline")
    }

    @Test
    fun offlinePlayReadsTheCacheAndItsProgressIsSentLater() {
        val api = download("auto")
        val id = api.downloadId("m1")
        tab("Downloads")
        click("ASSISTIR")
        val intent = shadowOf(host.app).nextStartedActivity
        // Media requests counted before playback; the count must not grow, so playback reads only
        // the cache.
        val media = host.server.log.count { it.startsWith("GET /media/") }
        // Robolectric does not launch started activities, so the player is built from the intent
        // ASSISTIR asked for.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        assertTrue(host.idle { player.get().player.playbackState == Player.STATE_READY })
        player.pause().stop().destroy()
        assertEquals(media, host.server.log.count { it.startsWith("GET /media/") })
        // Progress from offline playback waits under "pending:" plus the download id until it can
        // be sent.
        assertEquals("m1", JSONObject(api.store.read("pending:$id")).getString("id"))
        runBlocking { api.refreshAccount() }
        assertTrue(host.server.log.any { it.startsWith("POST /api/progress/m1") })
        // After the account refresh posts it, the pending entry reads as empty, which SecureStore
        // gives for a missing key.
        assertEquals("", api.store.read("pending:$id"))
    }

    @Test
    fun offlinePlayIsRefusedOnceTheLicenceHasExpired() {
        download("auto")
        host.server.users.first { it.getString("username") == "ana" }.put("expiresAt", "2021-01-01T00:00:00Z")
        // Closed so that the new start fetches the account again.
        app.close()
        start()
        // The licence checked is the one last fetched: the start's refresh brings the new expiry.
        assertTrue(host.idle { Api(host.app).account.text("expiresAt") == "2021-01-01T00:00:00Z" })
        tab("Downloads")
        click("ASSISTIR")
        see("Sua licença venceu ou precisa ser validada.")
        // No player activity is started once the licence is refused.
        assertEquals(null, shadowOf(host.app).peekNextStartedActivity())
    }
}
