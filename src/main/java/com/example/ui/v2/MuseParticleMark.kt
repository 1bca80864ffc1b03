/*
 * Draws the Muse mark by pairing a per-frame coroutine with a Canvas that reads a tick value.
 * While animation is allowed and answering is true, the effect advances the shared ParticleField
 * and stores the frame time in frameTick. The Canvas reads that tick, passes size and density to
 * the field, settles it when no loop runs, and draws it.
 */
package com.example.ui.v2

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import com.example.ui.components.shouldAnimate

/**
 * 绘制 Muse 标形的 [ParticleField]：340 颗粒子聚向三根竖条和一个圆环，外加 60 颗上升的尘埃。
 *
 * @param answering 为 true 且允许动画时驱动帧循环并让粒子呼吸；否则粒子停在静止形态，
 *   并以较暗的透明度绘制。
 */
@Composable
fun MuseParticleMark(
    answering: Boolean,
    modifier: Modifier = Modifier,
) {
    val animate = shouldAnimate()
    val density = LocalDensity.current.density
    val field = remember { ParticleField(seed = 7) }
    // 粒子状态存放在 Compose 之外；此值只用于在每帧推进后触发重绘。
    val frameTick = remember { mutableLongStateOf(0L) }

    // The effect is keyed on both flags, so toggling either one cancels the loop and starts a new
    // one with t back at 0. When the loop is off, the effect simply returns.
    LaunchedEffect(animate, answering) {
        if (!animate || !answering) return@LaunchedEffect
        var start = -1L
        var last = -1L
        while (true) {
            withFrameNanos { now ->
                if (start < 0L) { start = now; last = now }
                val t = (now - start) / 1_000_000_000f
                // The first frame gives a dt of 0. A long stall is capped at 0.1 s, so one step
                // covers at most six 60 fps frames.
                val dt = ((now - last) / 1_000_000_000f).coerceIn(0f, 0.1f)
                last = now
                field.step(t, dt, density, breathe = true)
                frameTick.longValue = now
            }
        }
    }

    Canvas(modifier.testTag("muse_particle_mark")) {
        // 读取 frameTick，使 Canvas 在每次推进后重绘。
        frameTick.longValue
        // densityHint must be set before resize, which uses it for dot. Because resize returns
        // early on an unchanged size, dot is only recomputed when the size changes.
        field.densityHint = density
        field.resize(size.width, size.height)

        // 没有运行帧循环时，把粒子直接放到静止形态（每次尺寸变化后只做一次）。
        if (!(animate && answering) && !field.settled) field.settle(density)
        field.draw(this, density, dim = if (answering) 1f else 0.4f)
    }
}
