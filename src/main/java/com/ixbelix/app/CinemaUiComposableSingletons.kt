/*
 * Holds ready-made composable lambdas for the cinema screens: play and details button labels, a
 * loading card, an empty-catalogue item and a back icon. Each lambda is built once and reused, so
 * callers receive the same instance every time. The receiver type sets where each one can run:
 * RowScope content goes inside a Row-based slot, and LazyItemScope content goes inside a lazy list
 * item.
 */
package com.ixbelix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object CinemaUiComposableSingletons {
  /**
   * Compact play label. The larger variant below uses a 20dp icon and the default text size. Keep
   * the ink tint so the icon matches the text colour.
   */
  val compactPlayLabel: @Composable RowScope.() -> Unit = {
      CinemaIcon("play", modifier = Modifier.size(19.dp), tint = ink)
      Spacer(Modifier.width(7.dp))
      Text("Assistir", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

  /**
   * The icon is given no tint, so it keeps CinemaIcon's default colour. Compared with the compact
   * play label, it uses a 6dp gap, 12sp text and SemiBold weight.
   */
  val detailsLabel: @Composable RowScope.() -> Unit = {
      CinemaIcon("info", modifier = Modifier.size(19.dp))
      Spacer(Modifier.width(6.dp))
      Text("Detalhes", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

  // Loading placeholder shown while the catalogue is being prepared
  val loadingItem: @Composable LazyItemScope.() -> Unit = {
      Column(
          Modifier.padding(16.dp).fillMaxWidth().height(390.dp)
              .background(Brush.verticalGradient(listOf(Color(0xFF242139), ink)), RoundedCornerShape(12.dp)),
          verticalArrangement = Arrangement.Center,
          horizontalAlignment = Alignment.CenterHorizontally
      ) {
        // Purple is passed by position as the indicator colour. It sits on the gradient that fades
        // from a dark purple tone into ink.
        CircularProgressIndicator(Modifier.size(28.dp), purple)
        Spacer(Modifier.height(18.dp))
        Text("Preparando seu cinema\u2026", color = muted, fontSize = 12.sp)
      }
    }

  /**
   * Unicode escapes stand for the accented letters in both strings passed to Empty.
   */
  val emptyCatalogueItem: @Composable LazyItemScope.() -> Unit = {
      Empty("Seu pr\u00f3ximo play est\u00e1 aqui", "Conecte-se para explorar o cat\u00e1logo ou abra os seus downloads.")
    }

  /**
   * This lambda has no receiver, so it fits a plain composable slot. The second argument is a text
   * label for the icon.
   */
  val backToCatalogueIcon: @Composable () -> Unit = {
      CinemaIcon("back", "Voltar ao cat\u00e1logo")
    }

  val largePlayLabel: @Composable RowScope.() -> Unit = {
      CinemaIcon("play", modifier = Modifier.size(20.dp), tint = ink)
      Spacer(Modifier.width(8.dp))
      Text("Assistir", fontWeight = FontWeight.Bold)
    }

}
