/*
 * Draws a square, rounded badge that holds three vertical coloured bars and an amber dot, and can
 * optionally be tapped. If the caller enables animation and shouldAnimate() also returns true, an
 * infinite transition supplies each bar's height fraction. Otherwise fixed fractions are used. The
 * Canvas reads these values while drawing, so the bars rise and fall as the transition runs.
 */
package com.example.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AskMuseInk

@Composable
fun AskMuseMark(
    modifier: Modifier = Modifier,
    markSize: Dp = 132.dp,
    animate: Boolean = true,
    onClick: (() -> Unit)? = null
) {
    val amber = Color(0xFFF5A623)
    val bars = listOf(Color(0xFF2DD4BF), Color(0xFF38BDF8), Color(0xFF5C9CFB))
    val shouldAnimate = animate && shouldAnimate()
    val staticHeights = listOf(0.42f, 0.94f, 0.64f)
    // Each bar moves between 0.20 and 1 of its maximum height and reverses at each end. Bar 2 uses
    // a 1080 ms tween (900 + 2 × 90) and starts 280 ms late, so the bars drift out of step with
    // each other.
    val animatedHeights = if (!shouldAnimate) {
        null
    } else {
        val transition = rememberInfiniteTransition(label = "askmuse_mark")
        bars.indices.map { index ->
            transition.animateFloat(
                initialValue = 0.20f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(
                        durationMillis = 900 + index * 90,
                        easing = FastOutSlowInEasing
                    ),
                    repeatMode = RepeatMode.Reverse,
                    initialStartOffset = StartOffset(index * 140)
                ),
                label = "bar$index"
            )
        }
    }

    val graphicsModifier = modifier.size(markSize)
    val interactiveModifier = if (onClick == null) {
        graphicsModifier
    } else {
        // Passing indication = null means a tap shows no visual feedback.
        val interactionSource = remember { MutableInteractionSource() }
        graphicsModifier.then(
            Modifier.clickable(
                interactionSource = interactionSource,
                indication = null,
                onClickLabel = "Talk to your receptionist",
                role = Role.Button,
                onClick = onClick
            )
        )
    }

    Canvas(modifier = interactiveModifier) {
        // The smaller side sets the badge size, so the badge stays square and sits at the top-left
        // of a canvas that is not square.
        val s = size.minDimension
        val cornerRadius = s * 0.22f
        drawRoundRect(
            color = AskMuseInk,
            topLeft = Offset.Zero,
            size = Size(s, s),
            cornerRadius = CornerRadius(cornerRadius, cornerRadius)
        )

        val barWidth = s * 0.085f
        val gap = s * 0.075f
        val cluster = barWidth * 3f + gap * 2f
        // The bar cluster is centred at 44% of the width. For s = 100, barWidth is 8.5, gap is
        // 7.5, cluster is 40.5 and startX is 23.75.
        val startX = s * 0.44f - cluster / 2f
        val baseline = s * 0.50f

        bars.forEachIndexed { index, color ->
            val heightFraction = animatedHeights?.get(index)?.value ?: staticHeights[index]
            val maxHeight = s * 0.62f
            val height = maxHeight * heightFraction
            val x = startX + index * (barWidth + gap)
            // Each bar is centred on the baseline, so it grows up and down equally. For s = 100, a
            // full-height bar is 62 tall.
            val y = baseline - height / 2f
            drawRoundRect(
                color = color,
                topLeft = Offset(x, y),
                size = Size(barWidth, height),
                cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f)
            )
        }

        // The dot sits to the right of the bars, on the same vertical centre line.
        drawCircle(
            color = amber,
            radius = s * 0.045f,
            center = Offset(s * 0.70f, s * 0.50f)
        )
    }
}
