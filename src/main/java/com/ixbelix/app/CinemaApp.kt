/*
 * Builds the Compose UI for the signed-in catalogue: the shared colours, the layout kind, the
 * app-wide CinemaViewModel, the root screen switch and the home, browse and list screens.
 * IxbeLixRoot chooses between downloads, sign-in, profiles and Catalogue from the model state.
 * Catalogue then shows either an entry's details or the current tab, with the navigation placed by
 * LayoutKind. The screens load JSON through Api inside LaunchedEffects keyed on model.version, so
 * bumping version reloads them. Failures go through fail into model.message, which the root shows
 * as a bar the user can dismiss.
 */
package com.ixbelix.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

val ink = Color(0xFF080A12)
val purple = Color(0xFFB64DD3)
val muted = Color(0xFF9A96AB)
val panel = Color(0xFF161824)
val surface2 = Color(0xFF232536)

enum class LayoutKind { PHONE, TV }

/**
 * Defaults to PHONE. IxbeLix provides TV when the device's UI mode is television.
 */
val LocalLayoutKind = compositionLocalOf { LayoutKind.PHONE }

/** The app's state that outlives a screen: where the user is, what is open, and the messages. */
class CinemaViewModel {
    /**
     * Null until IxbeLixRoot's first composition creates the Api. After that the same instance is
     * reused.
     */
    var api: Api? = null
    /**
     * Holds a tab key from tabs, or "account", "myList" or "downloads". Catalogue and IxbeLixRoot
     * compare against these strings.
     */
    val screen = mutableStateOf("home")
    /**
     * While this is non-null, Catalogue shows this entry's details instead of the current screen.
     * Switching tabs or going back sets it to null.
     */
    val selected = mutableStateOf<JSONObject?>(null)
    /**
     * The loaded series detail. open sets it to null first, and it stays null for films and live
     * entries.
     */
    val detail = mutableStateOf<JSONObject?>(null)
    val busy = mutableStateOf(false)
    val message = mutableStateOf("")
    /** Bumped by every sign-in, sign-out, profile and list change, so what shows is read again. */
    val version = mutableIntStateOf(0)
    /**
     * Read from the store key "quality" when the Api is first created, with an empty value
     * becoming "auto". QualityDialog changes it and writes it back.
     */
    val quality = mutableStateOf("auto")
    val qualityDialog = mutableStateOf(false)
    /**
     * While non-null, the profile list stays up even after a profile is chosen. Account sets it to
     * the account object to open the list.
     */
    val profilePanel = mutableStateOf<Profile?>(null)
}

/**
 * The default builds a throwaway model. IxbeLixTheme provides the real one to everything beneath
 * it.
 */
val LocalCinemaViewModel = staticCompositionLocalOf { CinemaViewModel() }

@Composable
fun IxbeLixTheme(model: CinemaViewModel, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalCinemaViewModel provides model) {
        Surface(Modifier.fillMaxSize(), color = ink, contentColor = Color.White, content = content)
    }
}

/** The empty-state block of a list. */
@Composable
fun Empty(title: String, text: String) {
    Column(Modifier.fillMaxWidth().padding(32.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        CinemaIcon("film", modifier = Modifier.size(34.dp), tint = muted)
        Text(title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(text, color = muted, fontSize = 12.sp)
    }
}

/** The app's screens: signed out, the sign-in; then the profile choice; then the catalogue. */
@Composable
fun IxbeLixRoot() {
    val model = LocalCinemaViewModel.current
    val context = LocalContext.current
    // The Api is created only once, because the model keeps it. The saved quality is loaded at
    // that moment, so the dialog starts from the stored choice.
    val api = model.api ?: Api(context).also { model.api = it; model.quality.value = it.store.read("quality").ifEmpty { "auto" } }
    val message = model.message
    // With a stored sign-in the account is refreshed at start, which also sends progress saved offline.
    LaunchedEffect(Unit) { if (api.token.isNotEmpty()) try { api.refreshAccount() } catch (cause: Exception) { fail(api, message, cause) } }
    // The sign-in lives in Api; version and message change with it, so reading them here reads it again.
    val signedIn = model.version.intValue >= 0 && api.token.isNotEmpty()
    Column(Modifier.fillMaxSize()) {
        // The bar appears only while the message is non-empty. Its button clears the message,
        // which hides the bar.
        if (message.value.isNotEmpty()) Row(Modifier.fillMaxWidth().background(panel).padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(message.value, Modifier.weight(1f), fontSize = 12.sp)
            TextButton({ message.value = "" }, content = textButtonFechar)
        }
        // One shared busy flag drives the bar for sign-in and for series loading.
        if (model.busy.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = purple)
        Box(Modifier.weight(1f)) {
            // The order matters. Downloads is checked before sign-in, so offline downloads open
            // while signed out. Profiles shows when no profile is chosen or when the panel has
            // been opened from Account.
            when {
                model.screen.value == "downloads" -> Downloads(api, model)
                !signedIn -> SignIn(api, model)
                api.profile.isEmpty() || model.profilePanel.value != null -> Profiles(api, model)
                else -> Catalogue(api, model)
            }
        }
    }
    // Drawn after the column, so the dialog sits above whichever screen is showing.
    if (model.qualityDialog.value) QualityDialog(api, model)
}

/**
 * Each entry is a screen key, an icon name and a label. Browse also shows the key as its heading,
 * for example "Filmes".
 */
private val tabs = listOf(Triple("home", "home", "Início"), Triple("Filmes", "film", "Filmes"), Triple("Séries", "series", "Séries"), Triple("Lista", "list", "Lista"), Triple("TV", "tv", "TV"), Triple("search", "search", "Buscar"), Triple("downloads", "download", "Downloads"))
// The catalogue's name for each tab; cinemaHomeTab maps the other way.
private val tabKinds = mapOf("Filmes" to "movies", "Séries" to "series", "Lista" to "myList", "TV" to "live")
/**
 * Each pair is a key into the home JSON and the row's heading, in the order the rows appear. An
 * empty row is skipped.
 */
private val homeRows = listOf("continueWatching" to "Continuar assistindo", "movies" to "Filmes", "series" to "Séries", "myList" to "Minha lista", "live" to "TV ao vivo")

/**
 * The player receives only the entry's id and its title, which comes from title or else name.
 */
fun play(context: Context, item: JSONObject) {
    context.startActivity(Intent(context, PlayerActivity::class.java).putExtra("id", text(item, "id")).putExtra("title", movieTitle(item)))
}

/** Signed in with a profile: the screens, with the tabs below on a phone and beside them on a TV. */
@Composable
private fun Catalogue(api: Api, model: CinemaViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Opening an entry runs through open with the model's state, so a series can load its seasons
    // while its details already show.
    val onOpen: (JSONObject) -> Unit = { open(model.selected, model.detail, api, scope, model.busy, model.message, it) }
    val nav = @Composable {
        tabs.forEach { (screen, icon, label) ->
            IconButton({ model.selected.value = null; model.screen.value = screen }) {
                // The search tab draws its own icon and so never takes the purple selected tint.
                if (screen == "search") searchIconDescription() else CinemaIcon(icon, label, tint = if (model.screen.value == screen) purple else muted)
            }
        }
    }
    val content = @Composable {
        val selected = model.selected.value
        val screen = model.screen.value
        when {
            // The download queues the entry with the quality chosen at that moment.
            selected != null -> CinemaDetails(api, selected, model.detail.value, { play(context, it) }, { Offline.queue(context, it, model.quality.value) }, {
                // A failed watchlist change shows its error through fail rather than crashing the
                // scope.
                scope.launch { try { WatchlistToggleAction(selected, api, model.selected, model.version)() } catch (cause: Exception) { fail(api, model.message, cause) } }
            }, { model.selected.value = null })
            screen == "home" -> Home(api, model, scope, onOpen)
            screen == "account" -> Account(api, model)
            screen == "myList" -> MyList(api, model, scope)
            else -> Browse(api, model, screen, onOpen)
        }
    }
    // On TV the navigation is a column to the left of the content. On a phone it is a row beneath
    // the content.
    if (LocalLayoutKind.current == LayoutKind.TV) Row(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxHeight().background(panel).padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { nav() }
        Box(Modifier.weight(1f)) { content() }
    } else Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) { content() }
        Row(Modifier.fillMaxWidth().background(panel), horizontalArrangement = Arrangement.SpaceAround) { nav() }
    }
}

@Composable
private fun Home(api: Api, model: CinemaViewModel, scope: CoroutineScope, onOpen: (JSONObject) -> Unit) {
    val context = LocalContext.current
    var home by remember { mutableStateOf<JSONObject?>(null) }
    // true only until the first load attempt ends, whether it worked or failed.
    var loading by remember { mutableStateOf(true) }
    // Reruns whenever version changes. The old home data stays on screen until the new request
    // returns, and on failure it stays.
    LaunchedEffect(model.version.intValue) {
        try { home = api.request("/api/ps3/home") } catch (cause: Exception) { fail(api, model.message, cause) }
        loading = false
    }
    val data = home
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                CinemaBrand()
                Spacer(Modifier.weight(1f))
                TextButton({ model.screen.value = "myList" }, content = textButtonMinhaLista)
                TextButton({ model.screen.value = "account" }, content = textButtonMinhaConta)
            }
        }
        // A missing "featured" becomes an empty object, so the checks below only have to test its
        // length.
        val featured = data?.let { obj(it, "featured") } ?: JSONObject()
        when {
            // The loading row shows only before the first attempt has finished.
            data == null && loading -> item(content = CinemaUiComposableSingletons.loadingItem)
            // The empty-catalogue row shows when the request failed, or when there is no featured
            // entry and every home row is empty.
            data == null || (featured.length() == 0 && homeRows.all { items(data, it.first).isEmpty() }) -> item(content = CinemaUiComposableSingletons.emptyCatalogueItem)
            else -> {
                if (featured.length() > 0) item {
                    // A failure to toggle the watchlist from the hero is swallowed by runCatching
                    // without any message.
                    CinemaHero(api, featured, { play(context, featured) }, { onOpen(featured) }, { scope.launch { runCatching { WatchlistToggleSimpleAction(featured, api, model.version)() } } })
                }
                homeRows.forEach { (key, title) ->
                    val list = items(data, key)
                    // Rows are keyed by their home key. The chevron sets the screen to the tab
                    // that cinemaHomeTab maps the key to.
                    if (list.isNotEmpty()) item(key) { CinemaHomeItem(list, api, key, onOpen, title) { model.screen.value = it } }
                }
            }
        }
    }
}

/** A tab of the catalogue (Filmes, Séries, Lista, TV) or the search: a grid, by genre and page. */
@Composable
private fun Browse(api: Api, model: CinemaViewModel, tab: String, onOpen: (JSONObject) -> Unit) {
    // genre, page and data are remembered per tab, so switching tabs starts on page 1 with no
    // genre. query and search have no key and carry over between tabs.
    val genre = remember(tab) { mutableStateOf<String?>(null) }
    val page = remember(tab) { mutableIntStateOf(1) }
    var query by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    var data by remember(tab) { mutableStateOf(JSONObject()) }
    // Reloads when the tab, genre, page, search or version changes. The search tab with a blank
    // search sends no request and keeps what it had.
    LaunchedEffect(tab, genre.value, page.intValue, search, model.version.intValue) {
        if (tab == "search" && search.isBlank()) return@LaunchedEffect
        try {
            // For example, Séries, no genre, page 2 and an empty search gives
            // tab=series&genre=&page=2&q=. Tabs without an entry in tabKinds send "all".
            data = api.request("/api/ps3/catalog?tab=${tabKinds[tab] ?: "all"}&genre=${encode(genre.value.orEmpty())}&page=${page.intValue}&q=${encode(search)}")
        } catch (cause: Exception) { fail(api, model.message, cause) }
    }
    val list = items(data, "items")
    val genres = items(data, "genres")
    Column(Modifier.fillMaxSize().padding(top = 12.dp)) {
        if (tab == "search") Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(query, { query = it }, Modifier.weight(1f), leadingIcon = searchIcon, singleLine = true)
            // Typing alone loads nothing. Buscar copies the query into search and goes back to
            // page 1, which starts the effect.
            TextButton({ search = query; page.intValue = 1 }, content = textButtonBuscar)
        } else Text(tab, Modifier.padding(horizontal = 20.dp), fontSize = 23.sp, fontWeight = FontWeight.Bold)
        if (genres.isNotEmpty()) LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item { FilterChip(genre.value == null, { genre.value = null; page.intValue = 1 }, textTodos) }
            // Genre chips are keyed by their id.
            items(genres.size, GenreChipKey({ text(it as JSONObject, "id") }, genres), GenreChipContentType(GenreChipNullType, genres)) { GenreChipContent(genres, genre, page).Content(this, it) }
        }
        // The columns adapt to the width, each at least 150dp on TV and 104dp on a phone.
        LazyVerticalGrid(GridCells.Adaptive(if (LocalLayoutKind.current == LayoutKind.TV) 150.dp else 104.dp), Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Grid cells are keyed by entry id and each spans one column.
            items(list.size, GridKey({ text(it as JSONObject, "id") }, list), GridSpanFor({ _, _ -> GridItemSpan(1) }, list), GridContentType(GridNullType, list)) { MediaGridItem(list, api, onOpen).invoke(this, it) }
            item(span = { GridItemSpan(maxLineSpan) }) {
                Row(horizontalArrangement = Arrangement.SpaceBetween) {
                    // Previous is disabled on page 1. Next depends on the server's hasMore flag,
                    // which is false when data lacks it.
                    TextButton({ page.intValue -= 1 }, enabled = page.intValue > 1, content = textButtonAnterior)
                    TextButton({ page.intValue += 1 }, enabled = data.optBoolean("hasMore"), content = textButtonProxima)
                }
            }
        }
    }
}

@Composable
private fun MyList(api: Api, model: CinemaViewModel, scope: CoroutineScope) {
    var list by remember { mutableStateOf(listOf<JSONObject>()) }
    // The list reloads on every version change, so toggling an entry elsewhere refreshes it. A
    // failure keeps the last list.
    LaunchedEffect(model.version.intValue) {
        try { list = items(api.request("/api/ps3/catalog?tab=myList"), "items") } catch (cause: Exception) { fail(api, model.message, cause) }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item(content = itemTituloMinhaLista)
        // An empty list shows the prompt text above a row with nothing in it.
        if (list.isEmpty()) item(content = itemSalveFilmesText)
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Entries here open through CinemaItemContent with the model's selected, detail,
                // busy and message state.
                items(list.size) { CinemaItemContent(list, api, scope, model.selected, model.detail, model.busy, model.message)(this, it) }
            }
        }
    }
}

/**
 * Selecting a genre stores its id and goes back to page 1, so Browse's effect reloads from the
 * first page of that genre.
 */
class GenreChipAction(private val genre: JSONObject, private val selected: MutableState<String?>, private val page: MutableIntState) : () -> Unit {
    /** A genre lists from its first page. */
    override fun invoke() {
        selected.value = text(genre, "id")
        page.intValue = 1
    }
}

@Composable
fun GenreChipLabel(genre: JSONObject) {
    Text(text(genre, "name"))
}
