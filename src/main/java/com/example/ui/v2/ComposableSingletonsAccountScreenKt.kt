@file:Suppress("ktlint", "detekt")

package com.example.ui.v2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda here reads no state, so one shared instance per value serves every use and keeps the
 * same identity across recompositions.
 */
internal object `ComposableSingletons$AccountScreenKt` {

  /**
   * Content for a RowScope slot, unlike the list-item headers below.
   */
  internal val `lambda$_916960631`: @Composable RowScope.() -> Unit = {

            Text(
                text = "Stay",
            )
      }

  internal val `lambda$1861730217`: @Composable LazyItemScope.() -> Unit = {

        MenuSection(
              label = "PLAN & BILLING",
        )
  }

  internal val `lambda$234318049`: @Composable LazyItemScope.() -> Unit = {

        MenuSection(
              label = "SETTINGS",
        )
  }

  internal val `lambda$901699939`: @Composable LazyItemScope.() -> Unit = {

        MenuSection(
              label = "HELP",
        )
  }

  internal val `lambda$1569081829`: @Composable LazyItemScope.() -> Unit = {

        MenuSection(
              label = "LEGAL",
        )
  }
}
