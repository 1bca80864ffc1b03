@file:Suppress("ktlint", "detekt")

package com.example.ui.v2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The menu's section headers are held once here, and each label is fixed text, so these lambdas
 * read no state.
 */
internal object `ComposableSingletons$MenuScreenKt` {

  internal val `lambda$_935063150`: @Composable LazyItemScope.() -> Unit = {

        MenuSection(
              label = "GROW",
        )
  }

  internal val `lambda$1047459327`: @Composable LazyItemScope.() -> Unit = {

        MenuSection(
              label = "YOUR BUSINESS",
        )
  }

  internal val `lambda$1954712468`: @Composable LazyItemScope.() -> Unit = {

        MenuSection(
              label = "YOU",
        )
  }

  internal val `lambda$2028195766`: @Composable LazyItemScope.() -> Unit = {

        MenuSection(
              label = "YOUR RECEPTIONIST",
        )
  }
}
