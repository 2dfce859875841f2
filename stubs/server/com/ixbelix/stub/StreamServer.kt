// Stand-in for the streaming server that the app talks to, which can't be had here. It answers every
// request that the app makes, over HTTPS on this machine, from data.json and the media folder beside
// it. It checks passwords, bearer tokens, CSRF tokens and profiles, and keeps profiles, watchlists,
// progress and play sessions in memory. Its certificate is made by the build (target/stub-server.p12)
// and trusted by the test JVM's settings, never by the app.
package com.ixbelix.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class StreamServer(private val dir: File = File(System.getProperty("stub.data", "stubs/server"))) {
    private class Failure(val status: Int, message: String) : Exception(message)

    private val data = JSONObject(File(dir, "data.json").readText())
    val users = list(data.getJSONArray("users"))
    private val tokens = ConcurrentHashMap<String, JSONObject>()
    private val csrf = ConcurrentHashMap<String, String>()
    private val watchlists = ConcurrentHashMap<String, MutableSet<String>>()
    private val progress = ConcurrentHashMap<String, MutableMap<String, JSONObject>>()
    private val clock = AtomicLong()
    /** Play sessions by id: user, profile, media, mode, whether ended, transcode polls, HLS offset. */
    val sessions = ConcurrentHashMap<String, JSONObject>()
    /** Every request as "METHOD uri Authorization". */
    val log = CopyOnWriteArrayList<String>()
    private val media = data.getJSONObject("media")
    private lateinit var http: HttpsServer
    val port get() = http.address.port

    fun start(): StreamServer {
        val keys = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("stub.keystore")).inputStream().use { load(it, "changeit".toCharArray()) } }
        val managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, "changeit".toCharArray()) }
        http = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS", "SunJSSE").apply { init(managers.keyManagers, null, null) })
        http.createContext("/") { handle(it) }
        http.executor = Executors.newCachedThreadPool()
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private fun list(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }

    private fun handle(x: HttpExchange) {
        log += "${x.requestMethod} ${x.requestURI} ${x.requestHeaders.getFirst("Authorization").orEmpty()}"
        try {
            if (x.requestURI.path.startsWith("/media/")) return media(x)
            val body = if (x.requestMethod == "POST") JSONObject(x.requestBody.readBytes().decodeToString().ifBlank { "{}" }) else JSONObject()
            send(x, 200, "application/json", route(x, body).toString().toByteArray())
        } catch (failure: Failure) {
            send(x, failure.status, "application/json", JSONObject().put("message", failure.message).toString().toByteArray())
        } catch (error: Exception) {
            send(x, 500, "application/json", JSONObject().put("error", error.toString()).toString().toByteArray())
        }
    }

    private fun send(x: HttpExchange, status: Int, type: String, bytes: ByteArray, headers: Map<String, String> = emptyMap()) {
        x.responseHeaders.add("Content-Type", type)
        headers.forEach { (k, v) -> x.responseHeaders.add(k, v) }
        x.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun route(x: HttpExchange, body: JSONObject): JSONObject {
        val path = x.requestURI.path
        val query = (x.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val post = x.requestMethod == "POST"
        if (post && path == "/api/ps3/login") return login(body)
        val token = x.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val user = tokens[token] ?: throw Failure(401, "Sua sessão expirou. Entre novamente.")
        if (post && x.requestHeaders.getFirst("X-CSRF-Token") != csrf[token]) throw Failure(403, "Pedido recusado. Entre novamente.")
        val parts = path.split("/").drop(1)
        val profiles = user.getJSONArray("profiles")
        when {
            path == "/api/account" -> return JSONObject().put("account", account(user)).put("csrfToken", csrf[token])
            path == "/api/ps3/profiles" && !post -> return JSONObject().put("profiles", profiles)
            path == "/api/ps3/profiles" -> return JSONObject().put("profile", JSONObject().put("id", "p" + UUID.randomUUID().toString().take(8)).put("name", name(body)).also { profiles.put(it) })
            parts.size >= 4 && path.startsWith("/api/ps3/profiles/") && post -> {
                val index = list(profiles).indexOfFirst { it.getString("id") == parts[3] }.takeIf { it >= 0 } ?: throw Failure(404, "Perfil não encontrado.")
                if (parts.getOrNull(4) == "delete") profiles.remove(index) else profiles.getJSONObject(index).put("name", name(body))
                return JSONObject().put("ok", true)
            }
        }
        val profile = x.requestHeaders.getFirst("X-IxbeLix-Profile").orEmpty()
        if (list(profiles).none { it.getString("id") == profile }) throw Failure(403, "Escolha um perfil para continuar.")
        return when {
            path == "/api/ps3/home" -> home(profile)
            path == "/api/ps3/catalog" -> catalog(profile, query)
            path.startsWith("/api/ps3/series/") -> series(profile, parts[3])
            path == "/api/ps3/watchlist/toggle" && post -> {
                val key = (if (body.optString("type") == "series") "series:" else "movie:") + body.optString("key")
                val set = watchlists.getOrPut(profile) { ConcurrentHashMap.newKeySet() }
                JSONObject().put("inWatchlist", set.add(key) || !set.remove(key))
            }
            path.startsWith("/api/tv/play/") -> play(user, profile, parts[3], query)
            path.startsWith("/api/tv/sessions/") && post -> {
                val session = session(user, parts[3])
                if (parts[4] == "release") session.put("ended", true)
                else if (session.optBoolean("ended")) throw Failure(403, "Esta sessão de reprodução foi encerrada.")
                JSONObject().put("ok", true)
            }
            path.startsWith("/api/transcode/") -> {
                val session = session(user, query["session"].orEmpty())
                val polls = session.optInt("polls") + 1
                session.put("polls", polls)
                JSONObject().put("state", if (session.getString("mode") != "hls" || polls >= 2) "ready" else "preparing")
            }
            path.startsWith("/api/progress/") && post -> {
                progress.getOrPut(profile) { ConcurrentHashMap() }[parts[2]] = JSONObject(body.toString()).put("at", clock.incrementAndGet())
                JSONObject().put("ok", true)
            }
            path.startsWith("/api/cast/") && post -> cast(user, parts[2], body)
            else -> throw Failure(404, "Não encontrado.")
        }
    }

    private fun login(body: JSONObject): JSONObject {
        val user = users.firstOrNull { it.getString("username") == body.optString("username") && it.getString("password") == body.optString("password") }
            ?: throw Failure(401, "Usuário ou senha incorretos.")
        if (user.optBoolean("disabled")) throw Failure(403, "Esta conta está desativada.")
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        csrf[token] = UUID.randomUUID().toString()
        return JSONObject().put("token", token).put("csrfToken", csrf[token]).put("selectedProfileId", user.optString("selectedProfileId")).put("account", account(user))
    }

    private fun account(user: JSONObject) = JSONObject().put("id", user.getString("id")).put("username", user.getString("username")).put("name", user.getString("name"))
        .put("expiresAt", user.getString("expiresAt")).put("disabled", user.optBoolean("disabled"))

    private fun name(body: JSONObject) = body.optString("name").trim().ifEmpty { throw Failure(400, "Informe um nome para o perfil.") }

    private fun session(user: JSONObject, id: String): JSONObject {
        val session = sessions[id] ?: throw Failure(404, "Sessão de reprodução não encontrada.")
        if (session.getString("userId") != user.getString("id")) throw Failure(403, "Sessão de reprodução de outra conta.")
        return session
    }

    private fun movies() = list(data.getJSONArray("movies")).map { it to "movie" }
    private fun allSeries() = list(data.getJSONArray("series")).map { it to "series" }
    private fun live() = list(data.getJSONArray("live")).map { it to "live" }
    private fun episodes(series: JSONObject) = list(series.getJSONArray("seasons")).flatMap { list(it.getJSONArray("episodes")) }

    private fun genreIds(raw: JSONObject) = raw.getJSONArray("genres").let { array -> (0 until array.length()).map { array.getString(it) } }
    private fun listed(profile: String, raw: JSONObject, type: String) = watchlists[profile].orEmpty().contains(if (type == "series") "series:${raw.getString("key")}" else "movie:${raw.getString("id")}")

    /** A film, series or channel as the app lists it, with this profile's watchlist flag and progress. */
    private fun item(raw: JSONObject, type: String, profile: String): JSONObject {
        val out = JSONObject(raw.toString()).put("type", type).put("posterUrl", "")
        out.remove("seasons")
        out.put("genres", JSONArray(genreIds(raw).map { id -> list(data.getJSONArray("genres")).first { it.getString("id") == id }.getString("name") }))
        out.put("inWatchlist", listed(profile, raw, type))
        val saved = progress[profile].orEmpty()
        if (type == "series") episodes(raw).filter { saved[it.getString("id")] != null }.maxByOrNull { saved[it.getString("id")]!!.getLong("at") }?.let { out.put("resumeMediaId", it.getString("id")) }
        else out.put("progressPercent", percent(saved[raw.getString("id")]))
        return out
    }

    private fun percent(saved: JSONObject?) = if (saved == null || saved.optDouble("duration") <= 0) 0 else (100 * saved.optDouble("seconds") / saved.optDouble("duration")).toInt().coerceIn(0, 100)

    private fun home(profile: String): JSONObject {
        val all = movies() + allSeries() + live()
        val saved = progress[profile].orEmpty()
        val watching = saved.entries.filter { !it.value.optBoolean("completed") }.sortedByDescending { it.value.getLong("at") }
            .mapNotNull { (id, _) -> all.firstOrNull { (raw, type) -> raw.getString("id") == id || (type == "series" && episodes(raw).any { it.getString("id") == id }) } }.distinct()
        fun row(entries: List<Pair<JSONObject, String>>) = JSONArray(entries.map { (raw, type) -> item(raw, type, profile) })
        return JSONObject().put("featured", item(movies().first { it.first.getString("id") == data.getString("featured") }.first, "movie", profile))
            .put("continueWatching", row(watching)).put("movies", row(movies().take(10))).put("series", row(allSeries())).put("live", row(live()))
            .put("myList", row(all.filter { (raw, type) -> listed(profile, raw, type) }))
    }

    private fun catalog(profile: String, query: Map<String, String>): JSONObject {
        val pool = when (query["tab"]) {
            "movies" -> movies(); "series" -> allSeries(); "live" -> live()
            "myList" -> (movies() + allSeries() + live()).filter { (raw, type) -> listed(profile, raw, type) }
            else -> movies() + allSeries() + live()
        }
        val genre = query["genre"].orEmpty()
        val search = query["q"].orEmpty().trim().lowercase()
        val found = pool.filter { (raw, _) -> (genre.isEmpty() || genre in genreIds(raw)) && raw.getString("title").lowercase().contains(search) }
        val page = (query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val used = pool.flatMap { (raw, _) -> genreIds(raw) }.toSet()
        return JSONObject().put("items", JSONArray(found.drop((page - 1) * 12).take(12).map { (raw, type) -> item(raw, type, profile) }))
            .put("genres", JSONArray(list(data.getJSONArray("genres")).filter { it.getString("id") in used })).put("page", page).put("hasMore", found.size > page * 12)
    }

    private fun series(profile: String, key: String): JSONObject {
        val raw = allSeries().firstOrNull { it.first.getString("key") == key }?.first ?: throw Failure(404, "Série não encontrada.")
        val saved = progress[profile].orEmpty()
        val seasons = list(raw.getJSONArray("seasons")).map { season ->
            JSONObject(season.toString()).put("episodes", JSONArray(list(season.getJSONArray("episodes")).map {
                JSONObject(it.toString()).put("type", "episode").put("progressPercent", percent(saved[it.getString("id")])).put("completed", saved[it.getString("id")]?.optBoolean("completed") ?: false)
            }))
        }
        return item(raw, "series", profile).put("seasons", JSONArray(seasons))
    }

    private fun title(id: String): String? = (movies() + live()).firstOrNull { it.first.getString("id") == id }?.first?.getString("title")
        ?: allSeries().flatMap { episodes(it.first) }.firstOrNull { it.getString("id") == id }?.getString("title")

    private fun endpoints(session: String) = JSONObject().put("heartbeat", "/api/tv/sessions/$session/heartbeat").put("release", "/api/tv/sessions/$session/release")

    private fun play(user: JSONObject, profile: String, id: String, query: Map<String, String>): JSONObject {
        val title = title(id) ?: throw Failure(404, "Título não encontrado.")
        if (user.optBoolean("disabled")) throw Failure(403, "Esta conta está desativada.")
        val expires = user.getString("expiresAt")
        if (expires.isNotEmpty() && java.time.Instant.parse(expires).isBefore(java.time.Instant.now())) throw Failure(403, "Sua assinatura venceu. Renove para continuar assistindo.")
        val mode = if ((query["quality"] ?: "auto") == "auto") "progressive" else "hls"
        val session = UUID.randomUUID().toString()
        sessions[session] = JSONObject().put("userId", user.getString("id")).put("profileId", profile).put("mediaId", id).put("mode", mode).put("ended", false).put("offset", 0)
        val saved = progress[profile]?.get(id)
        return JSONObject().put("mode", mode).put("title", title).put("playbackSession", session).put("endpoints", endpoints(session))
            .put("sourceUrl", if (mode == "hls") "/media/$session/hls/index.m3u8" else "/media/$session/video.mp4")
            .put("subtitles", JSONArray().put(JSONObject().put("url", "/media/$session/subtitles/pt.vtt").put("language", "pt").put("label", "Português")))
            .put("positionSeconds", if (saved == null || saved.optBoolean("completed")) 0.0 else saved.optDouble("seconds"))
    }

    /** The TV takes over the player's session, whose HLS list then starts at the segment that holds startAt. */
    private fun cast(user: JSONObject, id: String, body: JSONObject): JSONObject {
        val session = body.optString("playbackSession")
        val from = session(user, session)
        if (from.optBoolean("ended") || from.getString("mediaId") != id) throw Failure(403, "Sessão de reprodução inválida para transmitir.")
        val seconds = media.getInt("segmentSeconds")
        val first = (body.optDouble("startAt", 0.0) / seconds).toInt().coerceIn(0, media.getInt("segments") - 1)
        from.put("mode", "hls").put("offset", first)
        return JSONObject().put("sourceUrl", "/media/$session/hls/index.m3u8").put("positionOffsetSeconds", first * seconds).put("playbackSession", session).put("endpoints", endpoints(session))
            .put("media", JSONObject().put("id", id).put("title", title(id)).put("duration", media.getInt("duration")))
    }

    /** The media of a known session: the MP4 (with byte ranges), its HLS list and segments, and the subtitles. */
    private fun media(x: HttpExchange) {
        val parts = x.requestURI.path.split("/").drop(2)
        val session = sessions[parts.first()] ?: return send(x, 404, "text/plain", ByteArray(0))
        val name = parts.drop(1).joinToString("/")
        if (name == "hls/index.m3u8") {
            val seconds = media.getInt("segmentSeconds")
            val first = session.optInt("offset")
            val playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$seconds\n#EXT-X-MEDIA-SEQUENCE:$first\n" +
                (first until media.getInt("segments")).joinToString("") { "#EXTINF:$seconds.0,\nseg$it.ts\n" } + "#EXT-X-ENDLIST\n"
            return send(x, 200, "application/vnd.apple.mpegurl", playlist.toByteArray())
        }
        val file = File(File(dir, "media"), name.removePrefix("subtitles/"))
        if (name !in setOf("video.mp4", "subtitles/pt.vtt") && !Regex("hls/seg\\d+\\.ts").matches(name) || !file.isFile) return send(x, 404, "text/plain", ByteArray(0))
        val type = mapOf("mp4" to "video/mp4", "vtt" to "text/vtt", "ts" to "video/mp2t").getValue(file.extension)
        val bytes = file.readBytes()
        val range = Regex("bytes=(\\d+)-(\\d*)").find(x.requestHeaders.getFirst("Range").orEmpty())
        if (range == null) return send(x, 200, type, bytes, mapOf("Accept-Ranges" to "bytes"))
        val start = range.groupValues[1].toInt()
        val end = (range.groupValues[2].toIntOrNull() ?: (bytes.size - 1)).coerceAtMost(bytes.size - 1)
        if (start >= bytes.size) return send(x, 416, type, ByteArray(0), mapOf("Content-Range" to "bytes */${bytes.size}"))
        send(x, 206, type, bytes.copyOfRange(start, end + 1), mapOf("Content-Range" to "bytes $start-$end/${bytes.size}", "Accept-Ranges" to "bytes"))
    }
}
