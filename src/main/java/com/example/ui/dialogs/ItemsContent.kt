package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.TranscriptMessage
import com.example.ui.theme.AmberCore
import com.example.ui.theme.LocalAppColors
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.SapphireBorderGlow
import com.example.ui.theme.SapphireCardBorder
import com.example.ui.theme.SapphireSurface
import com.example.ui.theme.SapphireTint
import com.example.ui.theme.TextPrimary

class ItemsContent(

    val items: List<Any?>

) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a TranscriptMessage; any other type or null makes this cast throw.
        val message = items[index] as TranscriptMessage
        // Messages from the AI sit at the start, all others at the end.
        val isAi = message.sender.contains("(AI)")
        // Only AI bubbles use this colour; in dark theme it is the aura at 18% alpha, otherwise
        // the plain tint.
        val bubbleColor = if (LocalAppColors.current.isDark) SapphireAura.copy(alpha = 0.18f) else SapphireTint
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = if (isAi) Alignment.Start else Alignment.End
        ) {
            // Sender label takes the role colour: the theme accent for AI, amber for everyone
            // else.
            Text(
                text = message.sender,
                color = if (isAi) LocalAppColors.current.primaryAccent else AmberCore,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(2.dp))
            // Clip and border use the same 10.dp rounded shape, so the outline follows the clipped
            // corners; padding comes last, so it insets the text inside the border.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isAi) bubbleColor else SapphireSurface)
                    .border(
                        1.dp,
                        if (isAi) SapphireBorderGlow else SapphireCardBorder,
                        RoundedCornerShape(10.dp)
                    )
                    .padding(10.dp)
            ) {
                Text(
                    text = message.message,
                    color = TextPrimary,
                    fontSize = 13.sp,
                    lineHeight = 17.sp
                )
            }
        }
    }
}
