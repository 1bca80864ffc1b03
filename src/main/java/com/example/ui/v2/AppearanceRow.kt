/*
 * Draws a settings row for choosing the app's appearance: a header with a palette tile, a title
 * and a hint line for the current choice, then a segmented track with one segment per Appearance
 * entry, and an optional divider beneath. The composable keeps no state of its own. A tap only
 * reports the option through onPick, so the highlight moves only when the caller passes the new
 * value back as current. Test tags are built from tagPrefix, so two rows on one screen need
 * different prefixes.
 */
package com.example.ui.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.Appearance

/**
 * Appearance is a three-way choice, shown as a segmented track of [Appearance] entries.
 * Selecting a segment calls [onPick].
 */
@Composable
fun AppearanceRow(
    current: Appearance,
    onPick: (Appearance) -> Unit,
    tagPrefix: String,
    hideDivider: Boolean = false,
) {
    val v = v2
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 10.dp)
                .testTag(tagPrefix + "_row"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(v.accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                // The content description is null because the title text beside the tile already
                // names the row, so the icon adds nothing for screen readers.
                Icon(Icons.Outlined.Palette, null, tint = v.accentSoftInk)
            }
            Spacer(Modifier.width(14.dp))
            // Weight 1f gives the text column whatever width is left after the 48dp tile and the
            // 14dp spacer, so a long hint wraps instead of pushing the tile aside.
            Column(Modifier.weight(1f)) {
                Text(
                    "Appearance",
                    color = v.ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The hint is recomputed from current on every recomposition, so it changes
                // together with the highlighted segment.
                Text(
                    appearanceHint(current),
                    modifier = Modifier.testTag(tagPrefix + "_hint"),
                    color = v.ink2,
                    fontSize = 15.sp,
                )
            }
        }

        // Modifier order matters here. The first padding sits outside the clip, fill and border,
        // so it acts as an outer margin. The final 4dp padding sits inside the border, so it
        // insets the segments from the track edge.
        Row(
            Modifier
                .padding(start = 16.dp, end = 16.dp, bottom = 14.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(v.card2)
                .border(1.dp, v.line, RoundedCornerShape(14.dp))
                .padding(4.dp)
                // Mark the whole track as ONE mutually-exclusive choice group, so each
                // segment is announced as a radio button within the group.
                .selectableGroup(),
            verticalAlignment = Alignment.Top,
        ) {
            // Segments follow the declaration order of Appearance.entries. Each has weight 1f, so
            // three entries each take a third of the inner width.
            Appearance.entries.forEach { option ->
                // Fill (accent vs. transparent), label weight (bold vs. medium), and label
                // colour (accentInk vs. ink2) all mark the selected segment.
                val selected = option == current
                // The selectable modifier calls onPick even when the tapped option is already
                // current, so the caller receives repeat values.
                Box(
                    Modifier
                        .weight(1f)
                        .height(44.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(if (selected) v.accent else Color.Transparent)
                        .selectable(
                            selected = selected,
                            onClick = { onPick(option) },
                            role = Role.RadioButton,
                        )
                        .testTag(tagPrefix + "_" + option.key),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        option.label,
                        color = if (selected) v.accentInk else v.ink2,
                        maxLines = 1,
                        fontSize = 15.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    )
                }
            }
        }

        // The 1dp divider uses the same line colour as the track border. Callers can pass
        // hideDivider to drop it, for example under the last row of a list.
        if (!hideDivider) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(v.line)
            )
        }
    }
}

/** One line under "Appearance" that says what the current choice means in practice. */
fun appearanceHint(a: Appearance): String = when (a) {
    // The when has no else branch, so adding an Appearance value fails to compile until it gets
    // its own hint here.
    Appearance.SYSTEM -> "Follows your phone's light or dark setting"
    Appearance.LIGHT -> "Always light"
    Appearance.DARK -> "Always dark"
}
