/*
 * Checks Api, SecureStore, Offline, HeartbeatSender and PlayerOrientationListener directly,
 * without driving the UI. It covers server address validation, the request origin and error
 * messages, offline licence rules, the watched threshold, store tampering, preparation failure,
 * heartbeat refusals and orientation release. StubHost is used here as a plain JUnit rule, so each
 * test gets a fresh server and the app's statics are reset afterwards. failure() turns a suspend
 * call into its thrown exception, or null when it succeeds.
 */
package com.ixbelix.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.util.Base64
import androidx.media3.common.Player
import kotlin.experimental.xor
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class RulesTest {
    @get:Rule val host = StubHost()

    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()

    @Test
    fun serverSettingTakesOnlyABareHttpsOrigin() {
        val api = Api(host.app)
        api.server = " localhost:8443/ "
        assertEquals("https://localhost:8443", api.server)
        // Plain http, a path, a query, user info and a fragment all get the same HTTPS message.
        listOf("http://localhost", "https://localhost/api", "https://localhost?x=1", "https://eu@localhost", "https://localhost#topo").forEach {
            assertEquals("Use um endereço HTTPS válido para o servidor.", assertThrows(IllegalArgumentException::class.java) { api.server = it }.message)
        }
        // A port that is not a number fails with a different message.
        assertEquals("Informe um endereço de servidor válido.", assertThrows(IllegalArgumentException::class.java) { api.server = "localhost:porta" }.message)
        // Rejected assignments leave the previous value in place.
        assertEquals("https://localhost:8443", api.server)
    }

    @Test
    fun requestsStayOnTheServerAndCarryItsMessage() {
        val api = host.signIn("ana", "ana123", "p1")
        assertEquals("Servidor inválido.", failure { api.request("https://127.0.0.1:${host.server.port}/api/account") }?.message)
        // A refusal carries the server's status and message.
        val refused = failure { api.request("/api/tv/play/nada") } as ApiError
        assertEquals(404 to "Título não encontrado.", refused.status to refused.message)
        // Without a server message, a generic text with the status code is used.
        assertEquals("Não foi possível concluir a solicitação (404).", failure { api.request("/media/nada/video.mp4") }?.message)
    }

    @Test
    fun offlineUseNeedsASignInAValidLicenceAndAClockThatDidNotGoBack() {
        val api = Api(host.app)
        // False before any sign-in is saved.
        assertFalse(api.offlineAllowed())
        // Saves a token with the given account and returns whether offline use is then allowed.
        fun allowed(account: String) = api.saveAuth(JSONObject().put("token", "t").put("account", JSONObject(account))).let { api.offlineAllowed() }
        // An empty expiry is allowed. Past or unparseable expiries are refused, and disabled is
        // refused even with no expiry.
        assertTrue(allowed("""{"expiresAt": ""}"""))
        assertFalse(allowed("""{"expiresAt": "2020-01-01T00:00:00Z"}"""))
        assertFalse(allowed("""{"expiresAt": "amanhã"}"""))
        assertFalse(allowed("""{"expiresAt": "", "disabled": true}"""))
        assertTrue(allowed("""{"expiresAt": "2099-01-01T00:00:00Z"}"""))
        // A last clock one minute ahead of now is tolerated and ten minutes ahead is refused, so
        // the allowed drift lies between 60 and 600 seconds.
        api.store.write("lastClock", (System.currentTimeMillis() + 60_000).toString())
        assertTrue(api.offlineAllowed())
        api.store.write("lastClock", (System.currentTimeMillis() + 600_000).toString())
        assertFalse(api.offlineAllowed())
    }

    @Test
    fun progressCountsAsWatchedAboveNinetyFivePercent() {
        val api = host.signIn("ana", "ana123", "p1")
        runBlocking {
            // 96 of 100 counts as watched but 95 of 100 does not, so the bar is strictly above
            // 95%. A zero duration never counts.
            api.saveProgress("e1", 96.0, 100.0)
            api.saveProgress("e2", 95.0, 100.0)
            api.saveProgress("e3", 5.0, 0.0)
        }
        val season = items(runBlocking { api.request("/api/ps3/series/casa-das-flores") }, "seasons")[0]
        // This assumes the first season lists e1, e2 and e3 in that order.
        assertEquals(listOf(true, false, false), items(season, "episodes").map { it.optBoolean("completed") })
    }

    @Test
    fun secureStoreReadsBackOnlyWhatItWrote() {
        val store = SecureStore(host.app)
        store.write("chave", "valor")
        assertEquals("valor", store.read("chave"))
        assertEquals("", store.read("ausente"))
        val prefs = host.app.getSharedPreferences("ixbelix_secure", 0)
        // Flipping one bit of the stored bytes makes the next read give the empty string rather
        // than altered text or an exception.
        val bytes = Base64.decode(prefs.getString("chave", ""), Base64.NO_WRAP).also { it[20] = it[20] xor 1 }
        prefs.edit().putString("chave", Base64.encodeToString(bytes, Base64.NO_WRAP)).commit()
        assertEquals("", store.read("chave"))
    }

    @Test
    fun preparationShowsTheServerRefusalAndEndsItsState() {
        // This account's subscription has expired, so the server refuses preparation.
        val api = host.signIn("bruno", "bruno123")
        Offline.queue(host.app, JSONObject().put("id", "m1").put("title", "A Última Estação"), "auto")
        assertTrue(host.idle { api.store.read("downloadMessage").isNotEmpty() })
        assertEquals("Sua assinatura venceu. Renove para continuar assistindo.", api.store.read("downloadMessage"))
        // The preparing state is cleared and no Media3 download is created.
        assertEquals("", api.store.read("preparing"))
        assertNull(api.downloadFor("m1"))
    }

    @Test
    fun onlyA401403Or429HeartbeatRefusalPausesThePlayer() {
        host.signIn("ana", "ana123", "p1")
        val player = Robolectric.buildActivity(PlayerActivity::class.java, Intent(host.app, PlayerActivity::class.java).putExtra("id", "m4")).setup().get()
        assertTrue(host.idle { player.player.playbackState == Player.STATE_READY })
        runBlocking { HeartbeatSender(player, "/api/tv/sessions/nada/heartbeat").send() }
        runBlocking { HeartbeatSender(player, null).send() }
        // Calls to an unknown session and with no path leave playback running.
        assertTrue(player.player.playWhenReady)
        player.api.saveAuth(JSONObject().put("token", "vencido"))
        runBlocking { HeartbeatSender(player, "/api/tv/sessions/nada/heartbeat").send() }
        // Only after the token is replaced does the refusal pause the player.
        assertFalse(player.player.playWhenReady)
    }

    @Test
    fun rotationGoesBackToTheSensorOnceThePhoneIsUprightAgain() {
        val player = Robolectric.buildActivity(PlayerActivity::class.java, Intent(host.app, PlayerActivity::class.java).putExtra("offline", "nada")).setup().get()
        val listener = PlayerOrientationListener(player)
        player.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Upright before any landscape reading leaves the landscape lock in place.
        listener.onOrientationChanged(0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.requestedOrientation)
        // Landscape must be seen first before an upright phone can release the lock.
        listener.onOrientationChanged(80)
        assertTrue(player.landscapeObserved)
        // Readings during picture-in-picture are ignored.
        player.pip = true
        listener.onOrientationChanged(0)
        player.pip = false
        // -1 is Android's unknown orientation, reported when the phone lies flat, and it changes
        // nothing.
        listener.onOrientationChanged(-1)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.requestedOrientation)
        // 350 degrees counts as upright, close to 0 from the other side, so rotation returns to
        // the full sensor.
        listener.onOrientationChanged(350)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, player.requestedOrientation)
    }
}
