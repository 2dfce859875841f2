/*
 * Wraps a streaming server's JSON API and keeps the login state, selected profile, device id and
 * server address in SecureStore across restarts. Calls go through request(), which checks that the
 * URL's host matches the server, sends the bearer, profile and device headers, and turns non-2xx
 * replies into ApiError. login stores the reply and then calls refreshAccount, which merges in the
 * account and CSRF token and sends progress that was saved while offline. offlineAllowed decides
 * whether offline playback may go ahead, using the token, the account's flags and its expiry, and
 * a clock check.
 */
package com.ixbelix.app

import android.content.Context
import androidx.media3.exoplayer.offline.Download
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class Api(context: Context) {
    val store = SecureStore(context)
    /**
     * A missing or unparseable stored value yields an empty object. The setter is private, so only
     * saveAuth changes auth and the store stays in step with it.
     */
    var auth = runCatching { JSONObject(store.read("auth")) }.getOrDefault(JSONObject()); private set
    var profile = store.read("profile"); set(value) { field = value; store.write("profile", value) }
    /**
     * The id is created and written on the first run; later runs read the same value back.
     */
    val device = store.read("device").ifEmpty { UUID.randomUUID().toString().also { store.write("device", it) } }
    var server: String
        get() = store.read("server").ifEmpty { "https://streaming.example" }
        set(raw) {
            val clean = raw.trim().let { if ("://" in it) it else "https://$it" }.trimEnd('/')
            val url = try { URL(clean) } catch (_: Exception) { throw IllegalArgumentException("Informe um endereço de servidor válido.") }
            require(url.host.isNotEmpty() && url.userInfo == null && url.query == null && url.ref == null && url.path.isEmpty() && url.protocol == "https") { "Use um endereço HTTPS válido para o servidor." }
            store.write("server", clean)
        }
    val token get() = auth.text("token")
    val account get() = auth.obj("account")
    val userId get() = account.text("id")
    /**
     * Paths that start with "/" are joined to the server. Full URLs are returned unchanged and
     * left to the host check in request.
     */
    fun absolute(value: String) = if (value.startsWith("/")) "$server$value" else value
    fun headers() = mapOf("Authorization" to "Bearer $token", "X-IxbeLix-Profile" to profile, "X-IxbeLix-Device" to device)
    fun saveAuth(value: JSONObject) { auth = value; store.write("auth", value.toString()) }
    fun logout() { saveAuth(JSONObject()); profile = "" }
    /** The id of this user's and profile's download of a media item. */
    fun downloadId(mediaId: String) = Regex("[^A-Za-z0-9:._-]").replace("$userId:$profile:$mediaId", "")
    /**
     * Returns null when the lookup throws as well as when no download exists.
     */
    fun downloadFor(mediaId: String): Download? = runCatching { Offline.manager.downloadIndex.getDownload(downloadId(mediaId)) }.getOrNull()
    fun offlineAllowed(): Boolean {
        if (token.isEmpty() || account.optBoolean("disabled")) return false
        val expires = account.text("expiresAt")
        val now = System.currentTimeMillis()
        val seen = store.read("lastClock").toLongOrNull() ?: 0L
        // Refuse offline use when the clock went back more than five minutes since the last check
        if (now + 300000 < seen) return false
        // Keeps the larger value, so the mark never moves back. For example, if seen is 1,000,000
        // and now is 800,000, the check above passes and 1,000,000 stays stored.
        store.write("lastClock", maxOf(seen, now).toString())
        // An empty expiry means no limit. An expiry that cannot be parsed denies offline use.
        return expires.isEmpty() || runCatching { Instant.parse(expires).toEpochMilli() > now }.getOrDefault(false)
    }
    suspend fun request(path: String, body: JSONObject? = null, timeoutMs: Int = 45000): JSONObject = withContext(Dispatchers.IO) {
        val url = URL(absolute(path))
        require(url.protocol == "https" && url.host == URL(server).host) { "Servidor inválido." }
        val connection = url.openConnection() as HttpURLConnection
        // Cancelling disconnects the connection, which makes the blocking I/O throw. The isActive
        // guards keep the continuation from being resumed twice.
        suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { connection.disconnect() }
            try {
                connection.apply {
                    connectTimeout = minOf(20000, timeoutMs)
                    readTimeout = timeoutMs
                    // Redirects are not followed, so a 3xx reply reaches the error branch as an
                    // ApiError carrying its status.
                    instanceFollowRedirects = false
                    headers().forEach { (key, value) -> setRequestProperty(key, value) }
                    setRequestProperty("Accept", "application/json")
                    if (body != null) {
                        requestMethod = "POST"; doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("X-CSRF-Token", auth.text("csrfToken"))
                        outputStream.use { it.write(body.toString().toByteArray()) }
                    }
                }
                val code = connection.responseCode
                // errorStream can be null. The text is then null and the body parses as an empty
                // object.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }
                val json = runCatching { JSONObject(text ?: "") }.getOrDefault(JSONObject())
                if (code in 200..299) {
                    if (continuation.isActive) continuation.resume(json)
                } else {
                    // The message is taken from "message", then "error", then a generic text that
                    // includes the status code.
                    throw ApiError(code, json.text("message", json.text("error", "Não foi possível concluir a solicitação ($code).")))
                }
            } catch (error: Exception) {
                // This also catches the ApiError thrown just above and passes it to the caller.
                if (continuation.isActive) continuation.resumeWithException(error)
            } finally {
                connection.disconnect()
            }
        }
    }
    suspend fun login(username: String, password: String) {
        val response = request("/api/ps3/login", JSONObject().put("username", username).put("password", password))
        saveAuth(response)
        profile = response.text("selectedProfileId")
        refreshAccount()
    }
    suspend fun refreshAccount() {
        val response = request("/api/account")
        // Copies auth and replaces its account. The earlier csrfToken is kept when the reply has
        // none.
        saveAuth(JSONObject(auth.toString()).put("account", response.obj("account")).put("csrfToken", response.text("csrfToken", auth.text("csrfToken"))))
        // Send progress saved while offline for each download, clearing it once sent
        Offline.list(this).forEach { download ->
            val key = "pending:${download.request.id}"
            // The entry is cleared only after saveProgress succeeds. A failed send leaves it
            // stored for the next refresh.
            store.read(key).takeIf(String::isNotEmpty)?.let {
                runCatching {
                    val pending = JSONObject(it)
                    saveProgress(pending.text("id"), pending.optDouble("seconds"), pending.optDouble("duration"))
                    store.write(key, "")
                }
            }
        }
    }
    suspend fun subtitle(path: String) = withContext(Dispatchers.IO) {
        val url = URL(absolute(path))
        require(url.protocol == "https" && url.host == URL(server).host)
        val connection = (url.openConnection() as HttpURLConnection)
        try {
            connection.apply { connectTimeout = 20000; readTimeout = 30000; instanceFollowRedirects = false; headers().forEach { (k, v) -> setRequestProperty(k, v) } }
            // Only status 200 counts as success, so 204 or 206 fail too.
            check(connection.responseCode == HttpURLConnection.HTTP_OK) { "Legenda indisponível." }
            // The whole body is read before the size check, and anything over 2,000,000 bytes
            // throws.
            connection.inputStream.use { it.readBytes().also { bytes -> check(bytes.size <= 2_000_000) } }
        } finally { connection.disconnect() }
    }
    suspend fun saveProgress(id: String, seconds: Double, duration: Double) {
        // An item counts as completed past 95%: 96 of 100 seconds is true, 95 of 100 is false. A
        // zero duration is false, and the short 8-second timeout applies.
        request("/api/progress/$id", JSONObject().put("seconds", seconds).put("duration", duration).put("completed", duration > 0 && seconds / duration > .95), 8000)
    }
}

/** An error answer of the server: its HTTP status and the message to show. */
class ApiError(val status: Int, message: String) : Exception(message)
