/*
 * Holds reusable composable lambdas that fill content slots elsewhere in the app: the themed root,
 * icons, and Portuguese labels for buttons, list items and fields. Each is a top-level val, so its
 * lambda is built once when the file's class is initialized, and every caller receives that same
 * instance. The receiver type decides where a lambda fits. RowScope ones go into slots that lay
 * out their children in a row, such as Material 3 button content. LazyItemScope ones go into lazy
 * list item blocks, and those without a receiver go into any plain composable slot.
 * materialThemeContent wraps the whole app, while the rest only emit text, icons, spacers or an
 * empty-state view.
 */
package com.ixbelix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The app in its dark scheme. ixbeLixContent is read inside the lambda, so it is looked up only
 * when this composes, after every property in the file is initialized, and the order of
 * declarations does not matter.
 */
internal val materialThemeContent: @Composable () -> Unit = {
        MaterialTheme(
            colorScheme = darkColorScheme(
                primary = purple,
                onPrimary = ink,
                secondary = purple,
                background = ink,
                onBackground = Color.White,
                surface = panel,
                onSurface = Color.White,
                surfaceVariant = Color(0xFF232536)
            ),
            content = ixbeLixContent
        )
}

/**
 * Adds no theme of its own. Colors come from whatever encloses it, such as materialThemeContent
 * above.
 */
internal val ixbeLixContent: @Composable () -> Unit = {
    IxbeLix()
}

internal val searchIconDescription: @Composable () -> Unit = {
    CinemaIcon("search", "Buscar no catálogo", tint = muted)
}

internal val textButtonFechar: @Composable (RowScope.() -> Unit) = {
     Text("Fechar") 
}

internal val textButtonEditar: @Composable (RowScope.() -> Unit) = {
     Text("Editar") 
}

internal val outlinedButtonCriarPerfil: @Composable (RowScope.() -> Unit) = {
     Text("+ Criar perfil") 
}

/**
 * Muted 12 sp helper text that sits as its own lazy list item rather than inside a button, so it
 * takes the list's width instead of a row's.
 */
internal val itemRenovarSenhaText: @Composable (LazyItemScope.() -> Unit) = {
     Text(text = "Para renovar ou redefinir a senha, fale com a administração da sua licença.", color = muted, fontSize = 12.sp) 
}

internal val textButtonSairDaConta: @Composable (RowScope.() -> Unit) = {
     Text("Sair da conta") 
}

internal val outlinedButtonVoltarCatalogo: @Composable (RowScope.() -> Unit) = {
     Text("Voltar ao catálogo") 
}

internal val textButtonMinhaConta: @Composable (RowScope.() -> Unit) = {
     Text("Minha conta", fontSize = 11.sp) 
}

/**
 * The children are emitted in order into the caller's row: a 16 dp muted icon, a 6 dp gap, then 11
 * sp text, so the label starts 22 dp after the icon's left edge. The text color is set to white
 * explicitly, which overrides the content color the enclosing button would otherwise supply.
 */
internal val textButtonMinhaLista: @Composable (RowScope.() -> Unit) = {
    CinemaIcon("list", null, Modifier.size(16.dp), tint = muted)
    Spacer(Modifier.width(6.dp))
    Text("Minha lista", color = Color.White, fontSize = 11.sp)
}

internal val textButtonCancelarPreparacao: @Composable (RowScope.() -> Unit) = {
     Text("Cancelar preparação") 
}

internal val itemEmptyDownloads: @Composable (LazyItemScope.() -> Unit) = {
     Empty("Nada baixado ainda", "Abra um filme ou episódio e toque em Baixar.") 
}

internal val textButtonAssistir: @Composable (RowScope.() -> Unit) = {
     Text("▶ Assistir") 
}

internal val textButtonTentarNovamente: @Composable (RowScope.() -> Unit) = {
     Text("Tentar novamente") 
}

internal val textButtonExcluir: @Composable (RowScope.() -> Unit) = {
     Text("Excluir") 
}

/**
 * The 16 dp top padding separates this heading from the item above it, because lazy list items get
 * no spacing of their own here.
 */
internal val itemTituloMinhaLista: @Composable (LazyItemScope.() -> Unit) = {
     Text("Minha lista", fontSize = 23.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp)) 
}

internal val itemSalveFilmesText: @Composable (LazyItemScope.() -> Unit) = {
     Text(text = "Salve filmes e séries para encontrar aqui.", color = muted, fontSize = 12.sp) 
}

internal val outlinedButtonContaAssinatura: @Composable (RowScope.() -> Unit) = {
     Text("Conta, assinatura e perfis") 
}

internal val textButtonQualidadeDownloads: @Composable (RowScope.() -> Unit) = {
     Text("Qualidade de reprodução e downloads") 
}

internal val backIconVoltarInicio: @Composable () -> Unit = {
    CinemaIcon("back", "Voltar ao início", Modifier.size(21.dp))
}

internal val textFilmesSeriesMais: @Composable () -> Unit = {
     Text("Filmes, séries e muito mais", fontSize = 12.sp) 
}

/**
 * This icon is 19 dp, while the back icon above is 21 dp. Both sizes are set per call rather than
 * shared.
 */
internal val searchIcon: @Composable () -> Unit = {
    CinemaIcon("search", tint = muted, modifier = Modifier.size(19.dp))
}

internal val textButtonBuscar: @Composable (RowScope.() -> Unit) = {
     Text("Buscar") 
}

internal val textTodos: @Composable () -> Unit = {
     Text("Todos") 
}

/**
 * This produces the same output as textTodos but is a separate instance. Editing one leaves the
 * other unchanged, so keep both in step if the wording should match.
 */
internal val textTodosAlt: @Composable () -> Unit = {
     Text("Todos") 
}

internal val textButtonAnterior: @Composable (RowScope.() -> Unit) = {
     Text("← Anterior") 
}

internal val textButtonProxima: @Composable (RowScope.() -> Unit) = {
     Text("Próxima →") 
}

/**
 * This duplicates textButtonFechar as a distinct lambda, so a label change must be made in both
 * places.
 */
internal val textButtonFecharDialog: @Composable (RowScope.() -> Unit) = {
     Text("Fechar") 
}

internal val textQualidadeDownload: @Composable () -> Unit = {
     Text("Qualidade de reprodução e download") 
}

internal val textButtonSalvar: @Composable (RowScope.() -> Unit) = {
     Text("Salvar") 
}

/**
 * This is identical in output to textButtonExcluir. Each can be changed independently of the
 * other.
 */
internal val textButtonExcluirProfile: @Composable (RowScope.() -> Unit) = {
     Text("Excluir") 
}

internal val textButtonCancelar: @Composable (RowScope.() -> Unit) = {
     Text("Cancelar") 
}

internal val textNomeDoPerfil: @Composable () -> Unit = {
     Text("Nome do perfil") 
}

internal val textUsuario: @Composable () -> Unit = {
     Text("Usuário") 
}

internal val textSenha: @Composable () -> Unit = {
     Text("Senha") 
}

internal val outlinedButtonDownloadsOffline: @Composable (RowScope.() -> Unit) = {
     Text("Ver meus downloads offline") 
}

/**
 * The explicit muted color overrides the content color that the button passes to its text, so this
 * label stays muted whatever button style surrounds it.
 */
internal val textButtonConfigurarServidor: @Composable (RowScope.() -> Unit) = {
     Text("Configurar servidor", color = muted) 
}

internal val textServidorHttps: @Composable () -> Unit = {
     Text("Servidor HTTPS") 
}
