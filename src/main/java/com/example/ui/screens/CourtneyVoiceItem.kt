package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.model.AgentVoice
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextSecondary
import com.example.viewmodel.AppViewModel

/**
 * Draws the chip for one voice; index must lie within items, or the lookup throws.
 */
class CourtneyVoiceItem internal constructor(
    private val items: List<AgentVoice>,
    private val selectedVoice: AgentVoice?,
    private val viewModel: AppViewModel,
    private val accent: Color
) : @Composable LazyItemScope.(Int) -> Unit {
  @Composable
  override fun LazyItemScope.invoke(index: Int) {
    val voice = this@CourtneyVoiceItem.items[index]
      // Selection compares ids rather than the voice objects themselves.
      val isSel = voice.id == selectedVoice?.id
      // Clip comes before background so the fill follows the rounded corners. Padding comes after
      // clickable, so the padded area also takes clicks. remember keyed on viewModel and voice
      // reuses one click action across recompositions until either changes. The test tag includes
      // the voice id, so each chip can be found on its own.
      Box(
          modifier =
              Modifier.clip(RoundedCornerShape(8.dp))
                  .background(if (isSel) CyanAccent.copy(alpha = 0.2f) else ObsidianCard)
                  .border(
                      1.dp,
                      if (isSel) CyanAccent else ObsidianCardBorder,
                      RoundedCornerShape(8.dp),
                  )

                  .clickable(onClick = remember(viewModel, voice) { VoiceSelectAction(viewModel,voice) }

                  )
                  .padding(horizontal = 10.dp, vertical = 6.dp)
                  .testTag("voice_chip_${voice.id}"),
          contentAlignment = Alignment.TopStart,
      ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
          // The gender match ignores case. Any other value, including an empty one, gets the voice
          // icon. The icon has no content description because the name is shown beside it.
          Icon(
              imageVector =
                  if (voice.gender.equals("Female", ignoreCase = true)) Icons.Default.Face
                  else Icons.Default.RecordVoiceOver,
              contentDescription = null,
              modifier = Modifier.size(12.dp),
              tint = if (isSel) accent else TextMuted,
          )
          // Shows the name without its parenthesized suffix
          Text(
              text = voice.name.substringBefore(" ("),
              color = if (isSel) accent else TextSecondary,
              fontSize = 11.sp,
              fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium,
          )
        }
      }

  }


}
