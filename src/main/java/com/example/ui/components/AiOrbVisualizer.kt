/*
 * Draws an animated assistant orb on one Canvas, in layers: a radial aura, tilted orbit ellipses
 * with sparks, sonar rings, a particle swarm, a waveform loop and a shaded sphere. Later layers
 * paint over earlier ones. shouldAnimate and the animate flag decide whether the six infinite
 * animations drive the drawing or fixed constants replace them. The active flag picks durations,
 * ranges, colours and which layers appear, and the theme's isDark value picks between two
 * palettes.
 */
package com.example.ui.components

import android.animation.ValueAnimator
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.example.ui.theme.*
import com.example.ui.theme.LocalAppColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Evaluated once, on first read, and cached for the process. It is true only when the Robolectric
 * class can be loaded, so under Robolectric tests the orb renders its static frame.
 */
private val IN_ROBOLECTRIC: Boolean by lazy {
    runCatching { Class.forName("org.robolectric.Robolectric") }.isSuccess
}

/**
 * Returns false in Compose previews, under Robolectric, and when the system has animators switched
 * off. In each of those cases callers draw a still frame instead of running infinite transitions.
 */
@Composable
fun shouldAnimate(): Boolean {
    val isPreview = LocalInspectionMode.current
    if (isPreview || IN_ROBOLECTRIC) return false
    // This reports false when the system animator duration scale is zero, for example when
    // animations are turned off in developer or accessibility settings.
    return ValueAnimator.areAnimatorsEnabled()
}

/**
 * A sophisticated, highly premium, sci-fi glowing hologram assistant orb.
 *
 * @param active When true, the orb is "Listening": illuminates with cyan/blue
 *   dynamic glows, orbits particles, and features rapid contractile audio wave
 *   mutations. Otherwise, represents "Idle/Ready" state with gentle breathing.
 * @param onClick Optional tap handler.
 * @param animate When false, draws a static idle snapshot (no infinite transitions).
 */
@Composable
fun AiOrbVisualizer(
    active: Boolean,
    onClick: (() -> Unit)? = null,
    animate: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Motion needs both the caller's flag and the environment check. If either is false, every
    // animated value below is swapped for a constant.
    val doAnimate = animate && shouldAnimate()
    // The transition and all its animations are created whether or not doAnimate is true. When it
    // is false their values are simply never read.
    val infiniteTransition = rememberInfiniteTransition(label = "sci_fi_orb_visualizer")

    // 1. Pulse / Breathing (slow when idle, fast when active)
    val pulseDuration = if (active) 1600 else 3800
    // Reverse mode sweeps from 0.92 to the target and back, so one full breath takes two
    // durations. Active breathing goes 0.92↔1.10 over a 3.2 s round trip; idle goes 0.92↔0.98 over
    // 7.6 s.
    val pulseAnim by infiniteTransition.animateFloat(
        initialValue = 0.92f,
        targetValue = if (active) 1.10f else 0.98f,
        animationSpec = infiniteRepeatable(
            animation = tween(pulseDuration, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse_scale"
    )

    // 2. Orbiting streams (Fast, Medium, Slow)
    val fastRotate by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(if (active) 6000 else 18000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "rotation_fast"
    )

    // This counts down from 360 to 0, the opposite direction to fastRotate, so the second ring's
    // spark travels against the first ring's spark.
    val slowRotate by infiniteTransition.animateFloat(
        initialValue = 360f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(if (active) 12000 else 32000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "rotation_slow"
    )

    // Only the third ring's tilt reads this value, and that ring has no spark.
    val tiltRotate by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(if (active) 9000 else 24000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "rotation_tilt"
    )

    // 3. Wave distortion phase shifter
    val wavePhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 2f * PI.toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(if (active) 1800 else 5000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "wave_phase"
    )

    // 4. Glow intensity shifter
    val glowMin = if (active) 0.45f else 0.18f
    // Active glow swings between 0.45 and 0.90, and idle glow between 0.18 and 0.32. Both reverse
    // back and forth like the pulse.
    val glowMax = if (active) 0.90f else 0.32f
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = glowMin,
        targetValue = glowMax,
        animationSpec = infiniteRepeatable(
            animation = tween(if (active) 1200 else 2800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glow_alpha"
    )

    // The static scale is the pulse target for the current state, so a frozen orb sits at the peak
    // of its breath.
    val scale = when {
        doAnimate -> pulseAnim
        active -> 1.1f
        else -> 0.98f
    }
    val orbitFast = if (doAnimate) fastRotate else 0f
    val orbitSlow = if (doAnimate) slowRotate else 0f
    val orbitTilt = if (doAnimate) tiltRotate else 0f
    // When static, the orbit layers are skipped, but the zero phase still feeds the ring wobble.
    // An active static orb therefore gets rings scaled by 1 + 0.04·sin(1.5), about 1.04, not 1.0.
    val phase = if (doAnimate) wavePhase else 0f
    // Static alpha equals glowMax for the same state (0.9 or 0.32).
    val alpha = when {
        doAnimate -> glowAlpha
        active -> 0.9f
        else -> 0.32f
    }

    // Theme values are read here in composition, because the Canvas draw lambda is not composable
    // and cannot read CompositionLocals.
    val isDark = LocalAppColors.current.isDark
    val cardBorder = LocalAppColors.current.cardBorder
    val textMuted = LocalAppColors.current.textMuted

    // The orb asks for a 250 dp square, and every radius below is a multiple of the Canvas's
    // smaller side.
    Box(
        modifier = modifier
            .size(250.dp)
            .then(
                if (onClick != null) {
                    // With indication set to null, a tap shows no ripple. The role and click label
                    // still expose the orb as a labelled button to accessibility services.
                    val interactionSource = remember { MutableInteractionSource() }
                    Modifier.clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        role = Role.Button,
                        onClickLabel = "Talk to your receptionist",
                        onClick = onClick
                    )
                } else Modifier
            ),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val width = size.width
            val height = size.height
            val centerX = width / 2f
            val centerY = height / 2f
            // Worked example for a 250 dp square: the smaller side times 0.25 is 62.5 dp. At the
            // active peak scale of 1.10 that becomes 68.75 dp; at the idle static scale of 0.98 it
            // is 61.25 dp.
            val baseRadius = size.minDimension * 0.25f * scale

            // --- LAYER 0: Nebula Background Ambient Aura ---
            // Dynamic radial base aura behind everything
            val auraInnerColor = if (isDark) {
                // For active colours, the breathing glow alpha scales this alpha, so at alpha 0.9
                // the dark inner aura gets 0.405. Idle aura alphas are fixed.
                if (active) CyanAccent.copy(alpha = alpha * 0.45f) else CyanLight.copy(alpha = 0.15f)
            } else {
                if (active) SapphirePrimaryLight.copy(alpha = alpha * 0.35f) else Color(0x181D4ED8)
            }
            val auraOuterColor = if (isDark) {
                if (active) IndigoAura.copy(alpha = alpha * 0.28f) else Color(0x103B82F6)
            } else {
                if (active) SapphireAura.copy(alpha = alpha * 0.20f) else Color(0x081D4ED8)
            }

            // The aura radius of 2.4 base radii is about 165 dp at scale 1.10, wider than the
            // box's 125 dp half-width. The gradient fades to transparent at that edge.
            val nebulaBrush = Brush.radialGradient(
                colors = listOf(
                    auraInnerColor,
                    auraOuterColor,
                    Color.Transparent
                ),
                center = Offset(centerX, centerY),
                radius = baseRadius * 2.4f
            )
            drawCircle(
                brush = nebulaBrush,
                radius = baseRadius * 2.4f,
                center = Offset(centerX, centerY)
            )

            // --- LAYER 1: High-speed orbital tilted ellipses ---
            if (active && doAnimate) {
                // Ring 1: Cyan contour ellipsis rotating quickly
                // Over one 0..360 cycle the tilt swings from -35 to 37 degrees and back, so it
                // meets the restart where it began.
                rotate(degrees = -35f + 36f * (1f - cos(orbitFast * PI / 180f).toFloat()), pivot = Offset(centerX, centerY)) {
                    // The semi-axes are measured in the rotated frame, so the ellipse is 3.1 base
                    // radii wide and 1.3 tall before the tilt is applied.
                    val ex = 1.55f * baseRadius
                    val ey = 0.65f * baseRadius
                    drawOval(
                        color = if (isDark) CyanAccent.copy(alpha = 0.55f) else SapphirePrimary.copy(alpha = 0.6f),
                        topLeft = Offset(centerX - ex, centerY - ey),
                        size = Size(ex * 2f, ey * 2f),
                        style = Stroke(width = 1.6.dp.toPx())
                    )

                    // Draw a glowing sparkle at a particular degree on this orbital ring
                    val sparkleRad = (orbitFast * (PI / 180f)).toFloat()
                    // The spark sits at the parametric ellipse point for angle orbitFast, inside
                    // the same rotated frame. It laps its ring once per rotation cycle while the
                    // ring's tilt rocks. Because cos(0) equals cos(360°), neither the tilt nor the
                    // spark jumps when the cycle restarts.
                    val sparkX = centerX + ex * cos(sparkleRad)
                    val sparkY = centerY + ey * sin(sparkleRad)
                    drawCircle(
                        color = if (isDark) Color.White else SapphirePrimaryLight,
                        radius = 3.5.dp.toPx(),
                        center = Offset(sparkX, sparkY)
                    )
                }

                // Ring 2: Emerald/Green orbital ellipsis rotating slowly in opposite bounds
                // Over each cycle this tilt swings between 40 and 94 degrees and back.
                rotate(degrees = 40f + 27f * (1f - cos(orbitSlow * PI / 180f).toFloat()), pivot = Offset(centerX, centerY)) {
                    // The second ring is slightly smaller and flatter than the first; its tilt and
                    // spark both come from orbitSlow.
                    val ex = 1.45f * baseRadius
                    val ey = 0.55f * baseRadius
                    drawOval(
                        color = if (isDark) EmeraldGlow.copy(alpha = 0.5f) else EmeraldGreen.copy(alpha = 0.55f),
                        topLeft = Offset(centerX - ex, centerY - ey),
                        size = Size(ex * 2f, ey * 2f),
                        style = Stroke(width = 1.4.dp.toPx())
                    )

                    // Spark on the emerald track
                    val sparkleRad = (orbitSlow * (PI / 180f)).toFloat()
                    val sparkX = centerX + ex * cos(sparkleRad)
                    val sparkY = centerY + ey * sin(sparkleRad)
                    drawCircle(
                        color = EmeraldGlow,
                        radius = 3.2.dp.toPx(),
                        center = Offset(sparkX, sparkY)
                    )
                }

                // Ring 3: Soft violet crossing ellipsis at another tilt axis
                rotate(degrees = 85f + 18f * (1f - cos(orbitTilt * PI / 180f).toFloat()), pivot = Offset(centerX, centerY)) {
                    // The third ring's tilt swings between 85 and 121 degrees and back over each
                    // orbitTilt cycle.
                    val ex = 1.65f * baseRadius
                    val ey = 0.75f * baseRadius
                    drawOval(
                        color = (if (isDark) VioletAura else Color(0xFF6366F1)).copy(alpha = 0.45f),
                        topLeft = Offset(centerX - ex, centerY - ey),
                        size = Size(ex * 2f, ey * 2f),
                        style = Stroke(width = 1.2.dp.toPx())
                    )
                }
            }

            // --- LAYER 2: Depth Rings / Pulse Sonar Wave Echoes ---
            val ringCount = if (doAnimate) 3 else 1
            // A static frame draws only the innermost ring.
            for (i in 1..ringCount) {
                // Ring radii are 1.38, 1.58 and 1.78 base radii for i = 1, 2, 3. At the active
                // peak (base 68.75 dp) the outer ring sits near 122 dp, just inside the box's
                // half-width.
                val rOff = baseRadius * (1.18f + 0.20f * i)
                // Add subtle contractile wobbling when active
                val wobble = if (active) 1.0f + 0.04f * sin(phase + i * 1.5f) else 1.0f
                // When active, each ring breathes by ±4%, and each ring's phase is offset by 1.5
                // rad from the previous one, so the rings do not swell in unison. Idle rings keep
                // their exact radius.
                val r = rOff * wobble

                // Idle rings all share the theme border colour. Active rings fade in alpha from
                // the inner ring outward.
                val ringColor = if (active) {
                    when (i) {
                        1 -> if (isDark) CyanAccent.copy(alpha = 0.60f) else SapphirePrimaryLight.copy(alpha = 0.55f)
                        2 -> if (isDark) SapphireAura.copy(alpha = 0.45f) else SapphireAura.copy(alpha = 0.40f)
                        else -> if (isDark) EmeraldGlow.copy(alpha = 0.35f) else EmeraldGreen.copy(alpha = 0.30f)
                    }
                } else {
                    cardBorder.copy(alpha = if (isDark) 0.50f else 0.70f)
                }

                drawCircle(
                    color = ringColor,
                    radius = r,
                    center = Offset(centerX, centerY),
                    style = Stroke(width = (if (i == 1) 1.8.dp else 1.2.dp).toPx())
                )
            }

            // --- LAYER 3: Swarm Particle Orbits (Sparkling Stars) ---
            if (active && doAnimate) {
                val particleCount = 14
                // The 14 particles are spaced about 25.7° apart, and the whole swarm turns with
                // orbitFast.
                for (i in 0 until particleCount) {
                    val baseDegree = i * (360f / particleCount) + orbitFast
                    val radAngle = (baseDegree * (PI / 180f)).toFloat()

                    // Oscillate distances in and out contractile
                    val distOffset = 4.0.dp.toPx() * sin(phase * 3f + i.toFloat()).toFloat()
                    // Each particle drifts ±4 dp around 1.36 base radii. Using phase times 3 gives
                    // three in-out cycles per wave period, and because 3 is a whole number the
                    // motion does not jump when the phase restarts.
                    val particleRadius = baseRadius * 1.36f + distOffset

                    val px = centerX + particleRadius * cos(radAngle)
                    val py = centerY + particleRadius * sin(radAngle)

                    // The raw value ranges from 0.4 to 4.0 and is floored at 1.2; for example, sin
                    // = -1 gives 0.4, which becomes 1.2. The result is treated as dp when
                    // converted to pixels.
                    val pRadius = (2.2f + 1.8f * sin(phase * 2f + i.toFloat())).coerceAtLeast(1.2f)

                    // The particle colours cycle through three hues by index, so neighbouring
                    // particles always differ.
                    val pColor = when (i % 3) {
                        0 -> if (isDark) CyanAccent else SapphirePrimaryLight
                        1 -> EmeraldGlow
                        else -> if (isDark) AmberLight else AmberCore
                    }

                    drawCircle(
                        color = pColor,
                        radius = pRadius.dp.toPx(),
                        center = Offset(px, py)
                    )
                }
            }

            // --- LAYER 4: Rhythmic Waveform Loop (Listening sound response) ---
            if (doAnimate) {
                // This gives 64 segments. The loop runs i from 0 to 64 inclusive, and the last
                // point, at 2π, lands on the first before the path is closed.
                val wavePathPoints = 64
                val wavePath = androidx.compose.ui.graphics.Path()

                for (i in 0..wavePathPoints) {
                    val fraction = i.toFloat() / wavePathPoints.toFloat()
                    val angle = fraction * 2f * PI.toFloat()

                    val rippleOffset = if (active) {
                        val ampMax = 7.0.dp.toPx()
                        // The lobe counts 7 and 4 are whole numbers, so the loop meets itself
                        // without a seam. The combined ripple reaches up to ±10 dp around 1.06
                        // base radii.
                        val waveTrack = ampMax * sin(angle * 7f + phase).toFloat() +
                            3.0.dp.toPx() * cos(angle * 4f - phase).toFloat()
                        baseRadius * 1.06f + waveTrack
                    } else {
                        // The idle ripple ignores the phase. The idle loop is a fixed three-lobe
                        // ring of ±2 dp that moves only through the scale.
                        val ripple = 2.0.dp.toPx() * sin(angle * 3f).toFloat()
                        baseRadius * 1.06f + ripple
                    }

                    val px = centerX + rippleOffset * cos(angle)
                    val py = centerY + rippleOffset * sin(angle)

                    if (i == 0) wavePath.moveTo(px, py) else wavePath.lineTo(px, py)
                    if (i == wavePathPoints) wavePath.close()
                }

                // The first and last colours match, so the sweep gradient shows no hard edge where
                // it wraps at 0°.
                val waveStrokeBrush = Brush.sweepGradient(
                    colors = if (active) {
                        if (isDark) {
                            listOf(CyanAccent, EmeraldGlow, SapphireAura, AmberGold, CyanAccent)
                        } else {
                            listOf(SapphirePrimary, SapphirePrimaryLight, Color(0xFF60A5FA), EmeraldGlow, SapphirePrimary)
                        }
                    } else {
                        listOf(textMuted, cardBorder, textMuted)
                    }
                )

                // The waveform is drawn only when animating, so a static orb shows no waveform
                // loop.
                drawPath(
                    path = wavePath,
                    brush = waveStrokeBrush,
                    style = Stroke(width = 2.2.dp.toPx())
                )
            }

            // --- LAYER 5: 3D GLASS SPHERE (SOLID DEPTH LIGHTING) ---
            // This ensures the orb looks like an actual glowing 3D spherical object, not a flat outline!
            
            // First draw the solid base circular sphere shading
            val sphereShadowColors = if (active) {
                // Active palettes use four stops and idle palettes use three. Both run from light
                // near the offset gradient centre to dark at the rim.
                if (isDark) listOf(Color(0xFF38BDF8), Color(0xFF2563EB), Color(0xFF1D4ED8), Color(0xFF0F172A))
                else listOf(Color(0xFF93C5FD), Color(0xFF3B82F6), Color(0xFF1D4ED8), Color(0xFF1E3A8A))
            } else {
                if (isDark) listOf(Color(0xFF334155), Color(0xFF1E293B), Color(0xFF0F172A))
                else listOf(Color(0xFFCBD5E1), Color(0xFF94A3B8), Color(0xFF64748B))
            }

            // The gradient centre is shifted up-left by 0.22 base radii, which lights that side of
            // the sphere. Because the sphere is drawn after the waveform, it hides the dips of the
            // active wave. At base 68.75 dp the wave can reach 72.9 − 10 = 62.9 dp, which is
            // inside the sphere. The highlight that follows stays inside the sphere: its offset of
            // 0.28·√2 ≈ 0.40 plus its radius of 0.58 reaches about 0.98 base radii. The rim shine
            // reaches about 0.54 + 0.16 = 0.70 base radii.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = sphereShadowColors,
                    center = Offset(centerX - baseRadius * 0.22f, centerY - baseRadius * 0.22f),
                    radius = baseRadius
                ),
                radius = baseRadius,
                center = Offset(centerX, centerY)
            )

            // Specular highlight on top-left shining bubble for stunning glossy appearance
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color.White.copy(alpha = if (active) 0.96f else 0.50f),
                        if (active) (if (isDark) CyanLight else Color(0xFFBFDBFE)).copy(alpha = 0.75f) else Color.Transparent,
                        Color.Transparent
                    ),
                    center = Offset(centerX - baseRadius * 0.28f, centerY - baseRadius * 0.28f),
                    radius = baseRadius * 0.58f
                ),
                radius = baseRadius * 0.58f,
                center = Offset(centerX - baseRadius * 0.28f, centerY - baseRadius * 0.28f)
            )

            // Highly tuned 3D granular specular point rim shine
            drawCircle(
                color = Color.White.copy(alpha = if (active) 0.35f else 0.15f),
                radius = baseRadius * 0.16f,
                center = Offset(centerX + baseRadius * 0.38f, centerY + baseRadius * 0.38f)
            )
        }
    }
}
