@file:Suppress("ktlint", "detekt")

package com.example.ui.v2

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * These titles are fixed text held as shared instances, so their lambdas never change between
 * recompositions.
 */
internal object `ComposableSingletons$InsightsScreenKt` {

  internal val `lambda$_1095105947`: @Composable LazyItemScope.() -> Unit = {

        SectionTitle(
              title = "Busiest hours",
              modifier = Modifier.padding(
                    top = 6.dp,
              ),
        )
  }

  /**
   * This is the only title that passes no modifier, so it gets none of the 6.dp top padding the
   * other three add.
   */
  internal val `lambda$1836698083`: @Composable LazyItemScope.() -> Unit = {

        SectionTitle(
              title = "Your chatbot",
        )
  }

  internal val `lambda$_1874818967`: @Composable LazyItemScope.() -> Unit = {

        SectionTitle(
              title = "Booking value",
              modifier = Modifier.padding(
                    top = 6.dp,
              ),
        )
  }

  internal val `lambda$662521191`: @Composable LazyItemScope.() -> Unit = {

        SectionTitle(
              title = "What the calls became",
              modifier = Modifier.padding(
                    top = 6.dp,
              ),
        )
  }
}
