package com.example.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.RoseBadge

// Shared composable lambdas used by the talk dialog, keyed by their composition group ids.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$TalkToCourtneyDialogKt` {
    /**
     * The key must stay unique and unchanged. Tracked is false because the block captures nothing,
     * so there is no captured state to invalidate.
     */
    internal val `lambda$-346545150`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -346545150,
        tracked = false,
        block = @Composable {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close demo",
                tint = RoseBadge
            )
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * The three-argument form takes a RowScope receiver to fit a Row-scoped content slot. The
     * block never uses that scope.
     */
    internal val `lambda$1552700685`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1552700685,
        tracked = false,
        block = @Composable { _: RowScope ->
            Icon(
                imageVector = Icons.Default.Send,
                contentDescription = "Send",
                modifier = Modifier.size(16.dp)
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>
}
