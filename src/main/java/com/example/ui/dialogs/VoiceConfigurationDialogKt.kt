package com.example.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary

// Shared composable lambdas used by the voice configuration dialog, keyed by their composition group ids.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$VoiceConfigurationDialogKt` {
    /**
     * Each key marks this lambda's group in composition, so it must stay unique and fixed. Holding
     * it in a singleton lets every composition reuse one instance.
     */
    internal val `lambda$3355419`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 3355419,
        tracked = false,
        block = @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                modifier = Modifier.size(22.dp),
                tint = TextPrimary
            )
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Turning off soft wrap and capping lines at one keeps the label on a single line in a narrow
     * slot, so it clips instead of growing taller.
     */
    internal val `lambda$-287795077`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -287795077,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = "Reset",
                color = TextMuted,
                fontSize = 12.sp,
                softWrap = false,
                maxLines = 1
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The icon and label get their own Row so the 6dp spacing and vertical centring apply between
     * just those two.
     */
    internal val `lambda$1055712630`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1055712630,
        tracked = false,
        block = @Composable { _: RowScope ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Accessibility services announce the content description for this icon.
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = "Hear my line",
                    modifier = Modifier.size(16.dp)
                )
                Text(
                    text = "Hear my line",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    ) as Function3<RowScope, Composer, Int, Unit>
}
