package com.ixbelix.app

import android.app.Application
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.media3.exoplayer.offline.DownloadService
import com.google.android.gms.cast.framework.CastReceiver
import com.ixbelix.stub.AndroidKeyStoreStandIn
import com.ixbelix.stub.StreamServer
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host of a run: the key store stand-in, the server stand-in on this machine that the app's own
 * server setting points at, a validated network, and the services that the app asks Android to run.
 */
class StubHost : ExternalResource() {
    lateinit var server: StreamServer
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()

    override fun before() {
        AndroidKeyStoreStandIn.install()
        server = StreamServer().start()
        Api(app).server = "https://localhost:${server.port}"
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** A new app starts with each test, but Kotlin objects and Media3's statics outlive it: reset them. */
    override fun after() {
        server.stop()
        CastReceiver.disconnect(app)
        if (Offline::class.java.getDeclaredField("started").apply { isAccessible = true }.getBoolean(Offline)) {
            Offline.manager.release()
            Offline.cache.release()
        }
        (Offline::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(Offline) as CoroutineScope).coroutineContext.cancelChildren()
        Offline::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(Offline, false)
        (DownloadService::class.java.getDeclaredField("downloadManagerHelpers").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Signs in before the app starts, once the app's start has readied the downloads. */
    fun signIn(username: String, password: String, profile: String? = null) = runBlocking {
        Offline.init(app)
        Api(app).apply { login(username, password); profile?.let { this.profile = it } }
    }

    /** Runs what the app started and stops what it stopped, as Android would, until nothing is left. */
    fun runServices() {
        val shadow = shadowOf(app)
        while (true) {
            shadow.nextStoppedService?.let { stopped -> services.remove(Class.forName(stopped.component!!.className))?.destroy(); continue }
            val intent: Intent = shadow.nextStartedService ?: return
            @Suppress("UNCHECKED_CAST") val type = Class.forName(intent.component!!.className) as Class<Service>
            services.getOrPut(type) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, services.size)
        }
    }

    /** Lets the main thread run for a while of the app's clock, with real time for the network. */
    fun idle(millis: Long = 100, until: () -> Boolean = { false }): Boolean {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
            runServices()
            if (until()) return true
            Thread.sleep(20)
        }
        return until()
    }
}
