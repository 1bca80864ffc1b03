/*
 * Simulates a seeded particle field that eases toward three bars and a ring, with a layer of
 * rising dust. Each particle's traits are drawn once in init. resize sets the design-to-canvas
 * mapping and scatters the starting positions on the first valid size. step moves each particle a
 * fraction of the way toward the target written by target() into the shared targetX/targetY, and
 * settle jumps them there with motion off. Both paths need a non-zero size from resize first.
 */
package com.example.ui.v2

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Muse 标形的粒子场：粒子被吸向三根竖条和一个圆环的目标位置，另有一层上升的尘埃。
 */
internal class ParticleField(seed: Int) {
    private val rnd = Random(seed)

    val n = 340
    val dustN = 60
    private val band = IntArray(n)
    private val unitX = FloatArray(n)
    private val unitY = FloatArray(n)
    private val angle = FloatArray(n)
    private val radius = FloatArray(n)
    private val size = FloatArray(n)
    private val phase = FloatArray(n)
    private val posX = FloatArray(n)
    private val posY = FloatArray(n)


    // 尘埃
    private val dustX = FloatArray(dustN); private val dustY = FloatArray(dustN)
    private val dustVelX = FloatArray(dustN); private val dustVelY = FloatArray(dustN)
    private val dustSize = FloatArray(dustN)

    init {
        for (i in 0 until n) {
            // The thresholds split particles roughly 26% / 40% / 27% across the three bars and
            // leave about 7% for band 3, the ring.
            val r = rnd.nextFloat()
            band[i] = when {
                r < 0.26f -> 0
                r < 0.66f -> 1
                r < 0.93f -> 2
                else -> 3
            }
            unitX[i] = rnd.nextFloat()
            unitY[i] = rnd.nextFloat()
            angle[i] = rnd.nextFloat() * TWO_PI
            // Taking the square root of a uniform value spreads points evenly over the area of a
            // disk rather than bunching them at its centre.
            radius[i] = sqrt(rnd.nextFloat())
            size[i] = rnd.nextFloat() * 1.4f + 0.8f
            phase[i] = rnd.nextFloat() * 6.28f
        }
        for (k in 0 until dustN) {
            dustVelX[k] = (rnd.nextFloat() - 0.5f) * 0.15f
            dustVelY[k] = -0.05f - rnd.nextFloat() * 0.2f
            dustSize[k] = rnd.nextFloat() * 1.2f + 0.3f
        }
    }


    private var targetX = 0f; private var targetY = 0f

    private var placed = false
    /**
     * This is true only after settle has run. resize and step clear it, so the static path places
     * the particles again after any size change or animated motion.
     */
    var settled = false

    // ===== 形态常量：竖条的位置与尺寸（设计坐标） =====
    companion object {
        val SH_X = floatArrayOf(96f, 408f, 720f)
        val SH_Y = floatArrayOf(288 + 84f, 96 + 84f, 208 + 84f)
        const val SH_W = 148f
        val SH_H = floatArrayOf(460f, 845f, 623f)

        // 固定调色板
        val COLORS = arrayOf(
            Color(0xFF2DD4C4),
            Color(0xFF38BDF8),
            Color(0xFF6EA8FF),
            Color(0xFFF5A524),
        )
        val DUST = Color(0xFFA0BEFF)
        const val TWO_PI = 6.2831855f
    }

    private var originX = 0f; private var originY = 0f; private var scale = 1f
    private var dot = 1f;
    private var width = 0f; private var height = 0f
    var densityHint = 1f


    /** 尺寸变化时重算居中偏移。 */
    fun resize(w: Float, h: Float) {
        // Canvas calls this on every draw. An unchanged size returns here and leaves settled
        // untouched.
        if (w == width && h == height) return
        width = w; height = h
        // The design space is about 1212 units and is fitted to 90% of the shorter side. For a
        // 400×400 canvas, scale ≈ 0.297 and originX ≈ 200 − 179.4 = 20.6, which centres design
        // point (604, 602).
        scale = min(w, h) * 0.90f / 1212f
        originX = (w / 2f) - (604f * scale)
        originY = (h / 2f) - (602f * scale)
        // Point sizes shrink on small canvases. For 400 px at density 2, 400/460 ≈ 0.87, and the
        // result is clamped to 0.45–1.
        dot = (min(width, height) / (230f * densityHint)).coerceIn(0.45f, 1f)
        if (!placed && w > 0 && h > 0) {
            // 首次得到有效尺寸时把粒子和尘埃随机撒满画布。
            for (i in 0 until n) {
                posX[i] = rnd.nextFloat() * w; posY[i] = rnd.nextFloat() * h
            }
            for (k in 0 until dustN) {
                dustX[k] = rnd.nextFloat() * w; dustY[k] = rnd.nextFloat() * h
            }
            placed = true
        }
        settled = false
    }

    // ===== 每个粒子的目标 =====

    private fun target(k: Int, t: Float, scatter: Boolean, breatheAmp: Float, breatheSpeed: Float, jitter: Float) {
        if (scatter) {
            // 散射：绕画布中心的椭圆分布，缓慢旋转。
            targetX = width / 2f + cos(angle[k] + 0.3f * t) * (width * 0.42f) * radius[k]
            targetY = height / 2f + sin(angle[k] + 0.3f * t) * (height * 0.46f) * radius[k]
        } else {
            val b = band[k]
            if (b < 3) {
                // 落在竖条内，高度随呼吸收缩。
                val sy = 1f - breatheAmp * (sin(breatheSpeed * t + b * 1.1f) * 0.5f + 0.5f)
                val h = SH_H[b] * sy
                val cyCenter = SH_Y[b] + SH_H[b] / 2f
                targetX = originX + (SH_X[b] + unitX[k] * SH_W) * scale
                targetY = originY + (cyCenter - h / 2f + unitY[k] * h) * scale
            } else {
                // 核心圆环：中心 + 半径微呼吸。
                val core = 74f * (1f + (breatheAmp * 0.1f / 0.18f) * sin(breatheSpeed * t * 1.3f)) * radius[k]
                targetX = originX + (1038f + cos(angle[k]) * core) * scale
                targetY = originY + (603f + sin(angle[k]) * core) * scale
            }
        }
        targetX += sin(1.7f * t + phase[k]) * jitter
        targetY += cos(1.3f * t + phase[k]) * jitter
    }

    // ===== 动态步进 + 绘制 =====
    fun step(t: Float, dt: Float, density: Float, breathe: Boolean) {
        if (width <= 0 || height <= 0) return
        // The particles leave the static shape, so the static path places them again.
        settled = false
        val frame = dt * 60f // 以 60fps 为基准的帧数
        // 每 10 秒的最后 1.4 秒散射。
        val scatter = (t % 10f) > 8.6f
        val amp = if (breathe) 0.18f else 0f
        val jitter = 1.2f * density * dot
        // 散射时向目标收敛得更慢。
        val approach = 1f - (1f - if (scatter) 0.03f else 0.075f).pow(frame)

        // 尘埃：向上飘，速度乘以 density；飘出顶部后从底部重新出现。
        for (k in 0 until dustN) {
            dustX[k] += dustVelX[k] * density * frame
            dustY[k] += dustVelY[k] * density * frame
            // Once a dust mote is more than 4 dp above the top, it re-enters just below the bottom
            // at a new random x.
            if (dustY[k] < -4f * density) { dustY[k] = height + 4f * density; dustX[k] = rnd.nextFloat() * width }
        }
        for (i in 0 until n) {
            target(i, t, scatter, amp, breatheSpeed = 2.2f, jitter = jitter)
            posX[i] += (targetX - posX[i]) * approach
            posY[i] += (targetY - posY[i]) * approach
        }
    }

    /** 把粒子直接放到静止形态的落点（不绘制）。*/
    fun settle(density: Float) {
        if (width <= 0 || height <= 0) return
        // t=0、无散射/呼吸/抖动，与 step() 共用同一份 target()。
        for (i in 0 until n) {
            target(i, 0f, scatter = false, breatheAmp = 0f, breatheSpeed = 0f, jitter = 0f)
            posX[i] = targetX; posY[i] = targetY
        }
        settled = true
    }

    fun draw(scope: DrawScope, density: Float, dim: Float) {
        if (width <= 0 || height <= 0) return
        // 尘埃场
        for (k in 0 until dustN) {
            scope.drawCircle(
                color = DUST,
                radius = dustSize[k] * density * dot,
                center = Offset(dustX[k], dustY[k]),
                alpha = 0.35f * dim,
                blendMode = BlendMode.Plus,
            )
        }
        // 颜色按条带取；每颗粒子画一个实心点和一圈淡光晕。
        for (i in 0 until n) {
            val color = COLORS[band[i]]
            val r = size[i] * density * dot
            val center = Offset(posX[i], posY[i])
            // Plus blending adds colours together, so overlapping cores and the wider faint halos
            // brighten where particles crowd.
            scope.drawCircle(color = color, radius = r, center = center, alpha = dim * 0.75f, blendMode = BlendMode.Plus)
            scope.drawCircle(
                color = color, radius = r * 3.2f, center = center,
                alpha = dim * 0.12f, blendMode = BlendMode.Plus,
            )
        }
    }
}
