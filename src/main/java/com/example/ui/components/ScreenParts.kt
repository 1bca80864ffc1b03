/*
 * Builds the shared Compose pieces that screens put together: headers, bordered cards, status
 * pills, labels, body text, save-status lines, primary and secondary buttons, and label/value
 * rows, plus a formatter for sets of working days. Colours come from theme constants, and
 * LocalAppColors decides between dark and light greens for good states and supplies the accent for
 * section labels. CardTitleRow places a StatusPill, which turns a PillTone into a colour, while
 * SaveLine picks its colour from SaveStatus flags. Caller-supplied test tags go on pills, save
 * lines and buttons so UI tests can find them. No function holds state; each draws from its
 * arguments and the current composition locals.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.SaveStatus
import com.example.ui.theme.EmeraldGlow
import com.example.ui.theme.EmeraldGreen
import com.example.ui.theme.LocalAppColors
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.CyanGlow
import com.example.ui.theme.RoseBadge


/**
 * Shared visual building blocks used by the screens.
 */

@Composable
fun ScreenHeader(title: String, subtitle: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            title,
            color = TextPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        // A blank subtitle is left out entirely, so no empty Text takes a slot and adds the 4dp
        // spacing under the title.
        if (subtitle.isNotBlank()) {
            Text(
                subtitle,
                color = TextSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
        }
    }
}

@Composable
fun PanelCard(
    modifier: Modifier = Modifier,
    tone: Color? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val cardShape = RoundedCornerShape(16.dp)
    // Clip comes before background so the fill is rounded, and the border uses the same shape. A
    // non-null tone changes only the border colour, and fillMaxWidth is applied on top of whatever
    // the caller passed.
    val baseModifier = modifier
        .fillMaxWidth()
        .clip(cardShape)
        .background(ObsidianSurface)
        .border(1.dp, tone ?: ObsidianCardBorder, cardShape)
    // Click handling goes after the clip, so the ripple stays inside the rounded corners, and
    // before the padding, so the whole card including its padding responds. Without onClick the
    // card gets no click behaviour at all.
    val interactiveModifier = if (onClick != null) baseModifier.clickable(onClick = onClick) else baseModifier
    Column(
        modifier = interactiveModifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) { content() }
}

@Composable
fun StatusPill(text: String, tone: PillTone, modifier: Modifier = Modifier) {
    // GOOD uses the brighter glow green on dark themes. The pill fills with the same colour at 15%
    // alpha, so the text and the background always share a hue.
    val color = when (tone) {
        PillTone.GOOD -> if (LocalAppColors.current.isDark) EmeraldGlow else EmeraldGreen
        PillTone.BAD -> RoseBadge
        PillTone.NEUTRAL -> TextSecondary
    }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 8.dp, vertical = 3.dp)
    ) {
        Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

@Composable
fun CardTitleRow(title: String, pill: String?, tone: PillTone, pillTag: String = "") {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            color = TextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // With a null pill the title keeps the whole row through weight(1f). An empty string still
        // draws a small empty pill.
        if (pill != null) {
            StatusPill(
                text = pill,
                tone = tone,
                modifier = if (pillTag.isNotBlank()) Modifier.testTag(pillTag) else Modifier
            )
        }
    }
}

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() ignores the device locale, so labels are capitalised the same way
    // everywhere.
    Text(
        text.uppercase(),
        color = LocalAppColors.current.accent,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.0.sp,
        modifier = modifier
    )
}

@Composable
fun BodyText(text: String, muted: Boolean = false, modifier: Modifier = Modifier) {
    // Muted text switches colour and shrinks both the font and the line height, from 13/18sp to
    // 12/16sp.
    Text(
        text,
        color = if (muted) TextMuted else TextSecondary,
        fontSize = if (muted) 12.sp else 13.sp,
        lineHeight = if (muted) 16.sp else 18.sp,
        modifier = modifier
    )
}

@Composable
fun SaveLine(status: SaveStatus?, tag: String) {
    // Nothing is drawn for a null status or a blank message.
    if (status == null || status.message.isBlank()) return
    val colors = LocalAppColors.current
    // saving is checked first, so a status that is saving and also ok still shows the neutral
    // colour until saving clears.
    val color = when {
        status.saving -> TextSecondary
        status.ok -> if (colors.isDark) EmeraldGlow else EmeraldGreen
        else -> RoseBadge
    }
    Text(
        status.message,
        color = color,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        modifier = Modifier.testTag(tag)
    )
}

@Composable
fun PrimaryAction(
    text: String,
    onClick: () -> Unit,
    tag: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false
) {
    // The 44dp minimum height keeps the touch target usable. The tag is always applied, so callers
    // must supply one, and danger only swaps the container to RoseBadge.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.heightIn(min = 44.dp).testTag(tag),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (danger) RoseBadge else CyanGlow,
            contentColor = androidx.compose.ui.graphics.Color.White
        )
    ) {
        // Long labels wrap to at most two lines and then end in an ellipsis instead of growing the
        // button further.
        Text(text, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun SecondaryAction(
    text: String,
    onClick: () -> Unit,
    tag: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Same shape, height and text as PrimaryAction, but drawn on the card colour with a 1dp border
    // and no danger variant.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.heightIn(min = 44.dp).testTag(tag),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = ObsidianCard,
            contentColor = TextPrimary
        ),
        border = BorderStroke(1.dp, ObsidianCardBorder)
    ) {
        Text(text, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun FactRow(label: String, value: String, valueColor: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color.Unspecified, onClick: (() -> Unit)? = null) {
    // Top alignment keeps the label level with the first line when the value wraps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // After the 12dp gap, the label gets 32% of the width and the value 68%. Only the value
        // text is made clickable.
        Text(
            label,
            color = TextMuted,
            fontSize = 12.sp,
            modifier = Modifier.weight(0.32f)
        )
        // Color.Unspecified is the default and means "use TextPrimary", so a caller cannot pass
        // Unspecified to get any other colour.
        Text(
            value,
            color = if (valueColor == androidx.compose.ui.graphics.Color.Unspecified) TextPrimary else valueColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(0.68f)
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        )
    }
}

/**
 * StatusPill maps each tone to its colour.
 */
enum class PillTone { GOOD, BAD, NEUTRAL }

/** Working days in week order, runs of three or more joined: "Mon–Fri", "Mon, Wed, Sat". */
fun formatWorkingDays(days: Set<String>): String {
    val week = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
    // Picks the indices of the week names found in the set, so the output follows week order, not
    // set order. Names outside the list, or in different case, are dropped.
    val idx = week.indices.filter { week[it] in days }
    val runs = mutableListOf<MutableList<Int>>()
    // An index joins the last run only if it directly follows that run's last index. For example,
    // {Mon,Tue,Wed,Fri} gives indices [0,1,2,4] and runs [[0,1,2],[4]].
    idx.forEach { i -> if (runs.isNotEmpty() && runs.last().last() == i - 1) runs.last() += i else runs += mutableListOf(i) }
    // Runs of three or more become "first–last" and shorter runs are listed one by one, so the
    // example gives "Mon–Wed, Fri". Runs never wrap past Sunday, so {Sat,Sun,Mon} gives "Mon, Sat,
    // Sun", and an empty set gives an empty string.
    return runs.joinToString(", ") { r -> if (r.size >= 3) week[r.first()] + "–" + week[r.last()] else r.joinToString(", ") { week[it] } }
}
