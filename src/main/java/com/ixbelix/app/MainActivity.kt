/*
 * Hosts the activity and the remaining screens: sign-in, profiles, account, the quality dialog and
 * downloads, along with the fail and open helpers that every screen uses. MainActivity initialises
 * Offline and sets the content. IxbeLix then picks the TV or phone layout and supplies one
 * CinemaViewModel. Screens act by writing fields of that model. Changes to the sign-in, the
 * profile or a list bump version, so every effect keyed on it loads again. fail turns an exception
 * into the message bar and signs out when the server answers 401.
 */
package com.ixbelix.app

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.exoplayer.offline.Download
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Offline.init runs before any content is set, so it comes before every composable that
        // reaches into Offline.
        Offline.init(this)
        setContent(content = materialThemeContent)
    }
}

/** The app, in the layout of this kind of device. */
@Composable
fun IxbeLix() {
    // Only the television UI mode type selects TV. Every other mode type uses the phone layout.
    val tv = LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
    // remember keeps one model across recompositions of IxbeLix.
    IxbeLixTheme(remember { CinemaViewModel() }) {
        CompositionLocalProvider(LocalLayoutKind provides if (tv) LayoutKind.TV else LayoutKind.PHONE) { IxbeLixRoot() }
    }
}

/** Shows why a request failed; a sign-in the server no longer knows (401) signs out. */
fun fail(api: Api, message: MutableState<String>, cause: Exception) {
    // A cancelled coroutine, for example one whose screen has left, shows no message.
    if (cause is CancellationException) return
    // Only an ApiError with status 401 calls logout. Every other failure just sets the message.
    if (cause is ApiError && cause.status == 401) api.logout()
    // An ApiError shows the server's own message, or nothing when it has none. Any other exception
    // gets the fixed no-connection text.
    message.value = if (cause is ApiError) cause.message.orEmpty() else "Sem conexão com o servidor. Tente novamente."
}

/** Shows an entry's details; a series loads its seasons meanwhile. */
fun open(selected: MutableState<JSONObject?>, detail: MutableState<JSONObject?>, api: Api, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, entry: JSONObject) {
    selected.value = entry
    // detail is cleared before the type check, so details for one entry never show another series'
    // seasons.
    detail.value = null
    if (text(entry, "type") != "series") return
    // The bar stays up until the seasons load. finally clears it on success, on failure and on
    // cancellation alike.
    busy.value = true
    scope.launch {
        try { LoadSeriesDetailAction(api, entry, detail)() } catch (cause: Exception) { fail(api, message, cause) } finally { busy.value = false }
    }
}

@Composable
internal fun SignIn(api: Api, model: CinemaViewModel) {
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // null means the server field is closed. A string holds the draft being edited.
    var server by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        CinemaBrand()
        textFilmesSeriesMais()
        OutlinedTextField(username, { username = it }, label = textUsuario, singleLine = true)
        OutlinedTextField(password, { password = it }, label = textSenha, singleLine = true, visualTransformation = PasswordVisualTransformation())
        Button({
            scope.launch {
                model.busy.value = true
                // The username is trimmed but the password is sent as typed. Success clears any
                // old message and bumps version, so the root reads the new sign-in and moves on.
                try { api.login(username.trim(), password); model.message.value = ""; model.version.intValue += 1 } catch (cause: Exception) { fail(api, model.message, cause) } finally { model.busy.value = false }
            }
        }, enabled = !model.busy.value) { Text("Entrar") }
        val editing = server
        // Editing starts from the server currently set on the Api.
        if (editing == null) TextButton({ server = api.server }, content = textButtonConfigurarServidor)
        else {
            OutlinedTextField(editing, { server = it }, label = textServidorHttps, singleLine = true)
            TextButton({
                // If api.server rejects the value with IllegalArgumentException, its message is
                // shown and the field stays open with the draft.
                try { api.server = editing; server = null; model.message.value = "" } catch (cause: IllegalArgumentException) { model.message.value = cause.message.orEmpty() }
            }, content = textButtonSalvar)
        }
        // Downloads is reachable from here, so saved titles play without signing in.
        OutlinedButton({ model.screen.value = "downloads" }, content = outlinedButtonDownloadsOffline)
    }
}

/** The profile panel's state: the account whose profiles it shows. */
typealias Profile = JSONObject

/**
 * Choosing a profile stores its id on the Api, closes the panel and bumps version. The root then
 * shows the catalogue, and its screens reload for that profile.
 */
internal class ProfileSelectAction(private val api: Api, private val profile: JSONObject, private val profilePanel: MutableState<Profile?>, private val version: MutableIntState) : () -> Unit {
    override fun invoke() {
        api.profile = text(profile, "id")
        profilePanel.value = null
        version.intValue += 1
    }
}

@Composable
fun ProfileButtonLabel(profile: JSONObject) {
    Text(text(profile, "name"), fontWeight = FontWeight.Bold)
}

@Composable
fun RowScope.EditProfileLabel() = textButtonEditar()

@Composable
internal fun Profiles(api: Api, model: CinemaViewModel) {
    val scope = rememberCoroutineScope()
    val profiles = remember { mutableStateOf(listOf<JSONObject>()) }
    val edit = remember { mutableStateOf<JSONObject?>(null) }
    val name = remember { mutableStateOf("") }
    // The profiles reload on every version change, including the one that change makes after a
    // save or delete.
    LaunchedEffect(model.version.intValue) { LoadProfilesAction(api, profiles, model.message)() }
    // Creates, renames or deletes a profile, then lists them again.
    fun change(path: String, body: JSONObject, done: () -> Unit = {}) = scope.launch {
        // done runs only after the request succeeds, and only then do the editor close and the
        // list reload. On failure the editor stays open with the error shown.
        try { api.request(path, body); done(); edit.value = null; model.version.intValue += 1 } catch (cause: Exception) { fail(api, model.message, cause) }
    }
    val list = profiles.value
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text("Quem está assistindo?", fontSize = 23.sp, fontWeight = FontWeight.Bold) }
        items(list.size, ProfileItemsKey({ text(it as JSONObject, "id") }, list), ProfileItemsContentType(ProfileItemsNullType, list)) {
            ProfileItemContent(list, api, model.profilePanel, model.version, edit, name).Content(this, it)
        }
        val editing = edit.value
        // An empty object as the edited profile means a new one: its id is empty, so Salvar
        // creates instead of renaming.
        if (editing == null) item { OutlinedButton({ edit.value = JSONObject(); name.value = "" }, content = outlinedButtonCriarPerfil) }
        else item {
            val id = text(editing, "id")
            Column {
                OutlinedTextField(name.value, { name.value = it }, label = textNomeDoPerfil, singleLine = true)
                Row {
                    // With an empty id this posts to the collection. Otherwise it posts to the
                    // profile's own path, with the id percent-encoded, for example "a b" becomes
                    // a%20b.
                    TextButton({ change(if (id.isEmpty()) "/api/ps3/profiles" else "/api/ps3/profiles/${encode(id)}", JSONObject().put("name", name.value)) }, content = textButtonSalvar)
                    // Deleting the profile in use clears api.profile, so once the version changes
                    // the root asks for a profile again.
                    if (id.isNotEmpty()) TextButton({ change("/api/ps3/profiles/${encode(id)}/delete", JSONObject()) { if (id == api.profile) api.profile = "" } }, content = textButtonExcluirProfile)
                    TextButton({ edit.value = null }, content = textButtonCancelar)
                }
            }
        }
        // Going back is offered only when a profile is already chosen. Clearing the panel lets the
        // root show the catalogue again.
        if (api.profile.isNotEmpty()) item { OutlinedButton({ model.profilePanel.value = null }, content = outlinedButtonVoltarCatalogo) }
    }
}

@Composable
internal fun Account(api: Api, model: CinemaViewModel) {
    val account = api.account
    val expires = text(account, "expiresAt")
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton({ model.screen.value = "home" }, content = backIconVoltarInicio)
                Text("Minha conta", fontSize = 23.sp, fontWeight = FontWeight.Bold)
            }
        }
        item {
            Text(text(account, "name", text(account, "username")), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // The first matching case wins, so a disabled account shows as disabled whatever its
            // expiry.
            Text(when {
                account.optBoolean("disabled") -> "Conta desativada"
                expires.isEmpty() -> "Assinatura sem vencimento"
                // An expiry that Instant.parse cannot read counts as lapsed. take(10) keeps the
                // date part of an ISO-8601 instant.
                runCatching { Instant.parse(expires).isBefore(Instant.now()) }.getOrDefault(true) -> "Assinatura vencida em ${expires.take(10)}"
                else -> "Assinatura válida até ${expires.take(10)}"
            }, color = muted, fontSize = 13.sp)
        }
        item(content = itemRenovarSenhaText)
        // Setting the panel to the account makes the root show the profile list, even though a
        // profile is chosen.
        item { OutlinedButton({ model.profilePanel.value = account }, content = outlinedButtonContaAssinatura) }
        item { TextButton({ model.qualityDialog.value = true }, content = textButtonQualidadeDownloads) }
        // Also returns to home and bumps version, so the next screen and the root read the
        // signed-out state.
        item { TextButton({ api.logout(); model.screen.value = "home"; model.version.intValue += 1 }, content = textButtonSairDaConta) }
    }
}

/**
 * Each pair is the stored value and the label shown.
 */
private val qualities = listOf("auto" to "Automática", "1080p" to "Full HD (1080p)", "720p" to "HD (720p)", "480p" to "SD (480p)")

/** The quality that playing, downloading and retrying a download use. */
@Composable
internal fun QualityDialog(api: Api, model: CinemaViewModel) {
    AlertDialog({ model.qualityDialog.value = false }, { TextButton({ model.qualityDialog.value = false }, content = textButtonFecharDialog) }, title = textQualidadeDownload, text = {
        Column {
            qualities.forEach { (value, label) ->
                Row(Modifier.fillMaxWidth().clickable { model.quality.value = value; api.store.write("quality", value) }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(model.quality.value == value, null)
                    Text(label)
                }
            }
        }
    })
}

@Composable
internal fun Downloads(api: Api, model: CinemaViewModel) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var downloads by remember { mutableStateOf(listOf<Download>()) }
    var preparing by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // Counts resumes of the lifecycle. Its only job is to restart the polling effect below.
    var resumed by remember { mutableIntStateOf(0) }
    DisposableEffect(lifecycle) {
        // Each ON_RESUME adds one to resumed, which restarts the effect below.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) resumed += 1 }
        lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycle, observer)
    }
    // Follows the downloads while the screen shows, and at once on coming back to it.
    LaunchedEffect(resumed) {
        // Runs until the effect leaves composition or restarts. Each pass reads the download list
        // and the "preparing" and "downloadMessage" store values, then waits a second.
        while (true) {
            downloads = Offline.list(api)
            preparing = api.store.read("preparing")
            note = api.store.read("downloadMessage")
            delay(1000)
        }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton({ model.screen.value = "home" }, content = backIconVoltarInicio)
                Text("Downloads", fontSize = 23.sp, fontWeight = FontWeight.Bold)
            }
        }
        if (preparing.isNotEmpty()) item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Preparando: $preparing", Modifier.weight(1f), fontSize = 13.sp)
                // Cancelling stops PrepareService. The line disappears once a later poll reads an
                // empty "preparing" value.
                TextButton({ context.stopService(Intent(context, PrepareService::class.java)) }, content = textButtonCancelarPreparacao)
            }
        }
        if (note.isNotEmpty()) item { Text(note, color = muted, fontSize = 12.sp) }
        if (downloads.isEmpty()) item(content = itemEmptyDownloads)
        // Each row gets the shared message and quality state, which it can use when retrying a
        // download.
        items(downloads.size) { DownloadItem(downloads, api, context, model.message, model.quality)(this, it) }
    }
}
