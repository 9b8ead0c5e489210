package com.renveren.solme.ui.starmap

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * Projects the star map's 3D points onto the screen and draws them on a Canvas. The gestures
 * change [rotX], [rotY] and [zoom]; the screen sets [timeMs] every frame for twinkling and ripples.
 */
class StarMapRenderer {
    var rotX = 0.45f
    var rotY = 0f
    var zoom = 1f
    var timeMs = 0L
    /** Pixels per dp, taken from the Canvas on every draw; star sizes are in dp. */
    var density = 1f

    private class Ripple(val x: Float, val y: Float, val startMs: Long)

    private val ripples = mutableListOf<Ripple>()

    /**
     * A screen position, the pixels per world unit there ([scale]), the size factor of a dp-sized
     * dot there ([dot]) and the depth of the rotated point.
     */
    internal class Projected(val x: Float, val y: Float, val scale: Float, val dot: Float, val depth: Float)

    fun addRipple(x: Float, y: Float) {
        ripples.add(Ripple(x, y, timeMs))
    }

    /** Rotates (x, y, z) by rotY about the vertical axis and rotX about the horizontal one. */
    internal fun project(x: Float, y: Float, z: Float, w: Float, h: Float): Projected {
        val cy = cos(rotY); val sy = sin(rotY)
        val x1 = x * cy - z * sy
        val z1 = x * sy + z * cy
        val cx = cos(rotX); val sx = sin(rotX)
        val y2 = y * cx - z1 * sx
        val z2 = y * sx + z1 * cx
        // The whole map (radius about 320) fits the shorter side at zoom 1.
        val base = min(w, h) / 2f / VIEW_RADIUS * zoom
        val persp = CAMERA_DISTANCE / (CAMERA_DISTANCE + z2).coerceAtLeast(1f)
        return Projected(w / 2f + x1 * base * persp, h / 2f + y2 * base * persp, base * persp, density * zoom * persp, z2)
    }

    /**
     * Returns the index of the star nearest to (x, y) within touch reach, -2 when the core was
     * hit, otherwise -1.
     */
    fun hitTest(x: Float, y: Float, data: StarMapData, w: Float, h: Float): Int {
        var best = -1
        var bestDist = Float.MAX_VALUE
        data.stars.forEachIndexed { i, s ->
            val p = project(s.x, s.y, s.z, w, h)
            val d = hypot(p.x - x, p.y - y)
            val reach = (s.size * p.dot * 2f).coerceAtLeast(TOUCH_SLOP_DP * density)
            if (d <= reach && d < bestDist) {
                best = i
                bestDist = d
            }
        }
        if (best >= 0) return best
        val core = project(0f, 0f, 0f, w, h)
        val coreReach = (data.coreSize * core.dot * 0.75f).coerceAtLeast(TOUCH_SLOP_DP * density)
        return if (hypot(core.x - x, core.y - y) <= coreReach) -2 else -1
    }

    fun draw(scope: DrawScope, data: StarMapData, selectedIndex: Int) = with(scope) {
        this@StarMapRenderer.density = density
        val w = size.width
        val h = size.height
        val t = timeMs.toFloat()

        data.bgStars.forEach { b ->
            val p = project(b.x, b.y, b.z, w, h)
            val color = Color.hsv(b.hue % 360f, 0.25f, 1f)
            if (b.bright) {
                drawCircle(color.copy(alpha = b.baseAlpha * 0.35f), b.size * p.dot * 1.5f, Offset(p.x, p.y))
            }
            drawCircle(color.copy(alpha = b.baseAlpha), b.size * p.dot * 0.5f, Offset(p.x, p.y))
        }

        data.links.forEach { l ->
            val a = data.stars.getOrNull(l.a) ?: return@forEach
            val b = data.stars.getOrNull(l.b) ?: return@forEach
            val pa = project(a.x, a.y, a.z, w, h)
            val pb = project(b.x, b.y, b.z, w, h)
            drawLine(
                Color.hsv(l.hue % 360f, 0.5f, 1f).copy(alpha = l.alpha),
                Offset(pa.x, pa.y), Offset(pb.x, pb.y), strokeWidth = 1f
            )
        }

        // The core: the long-term memory (MEMORY.md) at the centre.
        val core = project(0f, 0f, 0f, w, h)
        val glow = data.glowRadius * core.scale
        drawCircle(
            Brush.radialGradient(
                listOf(Color(0x66FFD89A), Color(0x22A08CFF), Color.Transparent),
                center = Offset(core.x, core.y), radius = glow
            ),
            radius = glow, center = Offset(core.x, core.y)
        )
        drawCircle(Color(0xFFFFF1D6), data.coreSize * core.dot * 0.5f, Offset(core.x, core.y))

        // Far stars first, so nearer ones are drawn over them.
        val order = data.stars.indices.sortedByDescending { project(data.stars[it].x, data.stars[it].y, data.stars[it].z, w, h).depth }
        order.forEach { i ->
            val s = data.stars[i]
            val p = project(s.x, s.y, s.z, w, h)
            val twinkle = 1f - s.twinkleAmp * (0.5f + 0.5f * sin(t * s.twinkleFreq + s.twinklePhase))
            val alpha = (if (s.dimmed) 0.35f else 0.95f) * twinkle
            val color = Color.hsv(s.hue % 360f, if (s.dimmed) 0.2f else 0.55f, 1f)
            val r = s.size * p.dot
            val c = Offset(p.x, p.y)
            if (s.bright || s.hasDream) {
                drawCircle(color.copy(alpha = alpha * 0.3f), r * 3f, c)
            }
            drawCircle(color.copy(alpha = alpha), r, c)
            if (i == selectedIndex) {
                drawCircle(Color.White.copy(alpha = 0.8f), r + 4f * density, c, style = Stroke(width = 1.5f))
            }
        }

        ripples.removeAll { timeMs - it.startMs > RIPPLE_MS }
        ripples.forEach { rp ->
            val f = (timeMs - rp.startMs).toFloat() / RIPPLE_MS
            drawCircle(
                Color(0xFF7AAFFF).copy(alpha = (1f - f) * 0.6f),
                radius = (6f + f * 32f) * density, center = Offset(rp.x, rp.y), style = Stroke(width = 2f)
            )
        }
    }

    companion object {
        private const val VIEW_RADIUS = 320f
        private const val CAMERA_DISTANCE = 900f
        private const val TOUCH_SLOP_DP = 16f
        private const val RIPPLE_MS = 700L
    }
}
