package com.ixbelix.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class CatalogueTest : AppDriver() {
    @Test
    fun profilesAreCreatedRenamedDeletedAndChosen() {
        // Only two arguments here, unlike the other tests, and the profile chooser is the screen
        // that shows.
        start("ana", "ana123")
        see("Quem está assistindo?")
        see("Kids")
        click("+ Criar perfil")
        // Saving with an empty name is refused with a message and the dialog stays open, so the
        // next type goes into the same field.
        click("Salvar")
        see("Informe um nome para o perfil.")
        type("Nome do perfil", "Visitas")
        click("Salvar")
        gone("Nome do perfil")
        see("Visitas")
        // Index 2 takes the third Editar node, which this test relies on being the profile just
        // added, after the two listed before it.
        compose.onAllNodes(hasText("Editar"))[2].performClick()
        type("Nome do perfil", "Convidados")
        click("Salvar")
        gone("Nome do perfil")
        see("Convidados")
        gone("Visitas")
        compose.onAllNodes(hasText("Editar"))[2].performClick()
        click("Excluir")
        gone("Convidados")
        click("Kids")
        see("EM DESTAQUE")
        // A new Api over the same context reads "p2", so choosing Kids is persisted and not only
        // held by the screen.
        assertEquals("p2", Api(host.app).profile)
    }

    @Test
    fun homeShowsTheHeroAndRowsAndTheChevronOpensItsTab() {
        start("ana", "ana123", "p1")
        see("EM DESTAQUE")
        see("Órbita Baixa")
        see("Casa das Flores")
        see("TV ao vivo")
        // The chevron switches to the series tab: a title from that tab appears and the home hero
        // text disappears.
        click("Ver todos: Séries")
        see("Código Zero")
        gone("EM DESTAQUE")
    }

    @Test
    fun tabsFilterByGenreAndPage() {
        start("ana", "ana123", "p1")
        tab("Filmes")
        see("A Última Estação")
        // Paging replaces the list rather than appending to it, since the first page's title is
        // gone on the next.
        click("Próxima →")
        see("Estrelas do Cerrado")
        gone("A Última Estação")
        click("Documentário")
        see("O Caminho das Águas")
        gone("Fronteira Vermelha")
        click("Todos")
        see("Fronteira Vermelha")
    }

    @Test
    fun searchListsWhatMatches() {
        start("ana", "ana123", "p1")
        tab("Buscar no catálogo")
        // onNode needs exactly one matching node, so this depends on the search field being the
        // only editable node on the screen.
        compose.onNode(hasSetTextAction()).performTextReplacement("noite")
        click("Buscar")
        // The lower-case query matches titles with "Noite" at the start and in the middle.
        see("Noite em Salvador")
        see("Última Noite no Rio")
        gone("Órbita Baixa")
    }

    @Test
    fun detailsShowSeasonsAndResumeTheEpisodeLastWatched() {
        val api = host.signIn("ana", "ana123", "p1")
        // Progress on e2 (2 of 6 seconds) is saved before the app starts, so Assistir agora must
        // resume that episode, not the first.
        runBlocking { api.saveProgress("e2", 2.0, 6.0) }
        start()
        click("Casa das Flores")
        see("SÉRIE")
        see("1. A Floricultura")
        click("Temporada 2")
        see("1. O Retorno")
        gone("1. A Floricultura")
        click("Assistir agora")
        assertEquals("e2", shadowOf(host.app).nextStartedActivity.getStringExtra("id"))
        tab("Voltar ao catálogo")
        see("EM DESTAQUE")
    }

    @Test
    fun myListFollowsTheToggle() {
        start("ana", "ana123", "p1")
        click("Detalhes")
        // The toggle's label changes to confirm the title was added.
        click("Minha lista")
        see("Na minha lista")
        tab("Voltar ao catálogo")
        click("Minha lista")
        see("Órbita Baixa")
        gone("Salve filmes e séries")
    }

    @Test
    fun qualityChosenIsTheOneThatDownloadsUse() {
        start("ana", "ana123", "p1")
        click("Minha conta")
        click("Qualidade de reprodução e downloads")
        see("Qualidade de reprodução e download")
        click("HD (720p)")
        click("Fechar")
        // The choice is stored under "quality" in the app's store, and a fresh Api reads it back.
        assertEquals("720p", Api(host.app).store.read("quality"))
        tab("Filmes")
        click("A Última Estação")
        tab("Baixar para assistir offline")
        // The download service's start intent carries the stored quality as an extra.
        assertEquals("720p", shadowOf(host.app).peekNextStartedService().getStringExtra("quality"))
    }

    @Test
    @Config(qualifiers = "television")
    fun tvShowsTheTabsBesideTheCatalogue() {
        start("ana", "ana123", "p1")
        see("EM DESTAQUE")
        val home = compose.onAllNodes(hasContentDescription("Início"))[0].fetchSemanticsNode().boundsInRoot
        val films = compose.onAllNodes(hasContentDescription("Filmes"))[0].fetchSemanticsNode().boundsInRoot
        // On television the tabs form a column: Filmes sits below Início with the same left edge,
        // and not beside it as in a bar.
        assertTrue(films.top > home.bottom && home.left == films.left)
    }
}
