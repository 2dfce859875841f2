package com.ixbelix.app

import androidx.media3.common.Player
import com.google.android.gms.cast.framework.CastReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class PlayerTest : AppDriver() {
    private fun play(): ActivityController<PlayerActivity> {
        start()
        click("Detalhes")
        click("Assistir agora")
        // Robolectric does not launch activities itself, so the player is built from the intent
        // that Assistir agora asked for.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(host.app).nextStartedActivity).setup()
        assertTrue(host.idle { player.get().player.playbackState == Player.STATE_READY })
        return player
    }

    @Test
    fun playsOnlineWithTheApiHeadersAndPausesWhenTheServerRefusesTheHeartbeat() {
        val api = host.signIn("ana", "ana123", "p1")
        val player = play()
        assertTrue(host.server.log.any { it.startsWith("GET /media/") && it.contains("video.mp4") && it.endsWith("Bearer ${api.token}") })
        assertTrue(host.idle(1000) { host.server.log.any { it.contains("/heartbeat") } })
        // Marking every server session ended makes the next heartbeat a refusal.
        host.server.sessions.values.forEach { it.put("ended", true) }
        assertTrue(host.idle(1000) { !player.get().player.playWhenReady })
        see("Esta sessão de reprodução foi encerrada.")
        player.pause().stop().destroy()
        // Leaving the player posts progress for m4 and releases the session.
        assertTrue(host.idle { host.server.log.any { it.startsWith("POST /api/progress/m4") } && host.server.log.any { it.contains("/release") } })
    }

    @Test
    fun castsToTheTvKeepsItsProgressAndFinishes() {
        host.signIn("ana", "ana123", "p1")
        val player = play()
        tab("Transmitir para a TV")
        see("Conecte ao Chromecast e tente novamente.")
        val tv = CastReceiver.connect(host.app)
        tab("Transmitir para a TV")
        // Casting loads the media on the receiver, makes DaviCast active and pauses the phone's
        // player.
        assertTrue(host.idle { tv.media != null && DaviCast.active })
        assertFalse(player.get().player.playWhenReady)
        see("Progresso salvo no seu perfil")
        gone("Conecte ao Chromecast e tente novamente.")
        tv.finish()
        // The receiver's own position stops advancing at finish, and DaviCast.position must then
        // read 6.0.
        assertTrue(host.idle(1000) { DaviCast.position(host.app) == 6.0 })
        tab("Parar a transmissão")
        assertFalse(DaviCast.active)
        // The media's custom data names the server session used for casting, which must end after
        // the cast stops.
        val cast = tv.media.customData.getString("ixbelixSession")
        assertTrue(host.idle { host.server.sessions.getValue(cast).optBoolean("ended") })
        assertEquals(null, shadowOf(host.app).peekNextStartedService())
        player.pause().stop().destroy()
    }
}
