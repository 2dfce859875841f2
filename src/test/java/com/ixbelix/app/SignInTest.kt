package com.ixbelix.app

import org.junit.Assert.assertEquals
import org.junit.Test

class SignInTest : AppDriver() {
    @Test
    fun startShowsTheSignInWhenSignedOut() {
        start()
        see("Filmes, séries e muito mais")
        see("Usuário")
        // Offline downloads can be reached without signing in.
        click("Ver meus downloads offline")
        see("Nada baixado ainda")
    }

    @Test
    fun serverSettingShowsTheSetterMessageForABadAddressAndSavesAGoodOne() {
        start()
        click("Configurar servidor")
        type("Servidor HTTPS", "http://localhost/catalogo")
        click("Salvar")
        // The dialog shows the setter's own validation message.
        see("Use um endereço HTTPS válido para o servidor.")
        type("Servidor HTTPS", "localhost:${host.server.port}/")
        click("Salvar")
        see("Configurar servidor")
        // An address without a scheme is saved as an https origin without its trailing slash.
        assertEquals("https://localhost:${host.server.port}", Api(host.app).server)
    }

    @Test
    fun signInShowsTheServerMessageThenTheAccountAndSignsOut() {
        start()
        type("Usuário", "bruno")
        type("Senha", "errada")
        click("Entrar")
        see("Usuário ou senha incorretos.")
        type("Senha", "bruno123")
        click("Entrar")
        click("Minha conta")
        see("Bruno Lima")
        see("Assinatura vencida em 2020-01-01")
        see("Para renovar ou redefinir a senha")
        see("Conta, assinatura e perfis")
        click("Sair da conta")
        see("Entrar")
        // Signing out leaves the stored token empty.
        assertEquals("", Api(host.app).token)
    }
}
