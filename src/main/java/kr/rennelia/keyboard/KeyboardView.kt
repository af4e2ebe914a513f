/*
 * Lays out rows of keys as rounded rectangles, draws them, and turns touches into calls on a
 * Listener. Assigning rows runs place(), which fills rects; both onDraw and keyAt read that list.
 * Each finger gets a Track in tracks, keyed by pointer id. A press starts a repeat or long-press
 * timer on the main-thread Handler, a move drives the spacebar trackpad, and a lift commits the
 * key unless it was already handled. A new finger going down first commits any earlier plain tap
 * still held, so keys arrive in press order.
 */
package kr.rennelia.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/** Custom rounded-key grid with press highlight, auto-repeat and long-press alternates. */
class KeyboardView(ctx: Context) : View(ctx) {

    interface Listener {
        fun onKey(k: Key, alt: Boolean)
        fun onCursor(step: Int)   // spacebar trackpad
    }

    var listener: Listener? = null

    /**
     * The setter places keys at once only when the width is known; otherwise onSizeChanged or
     * onDraw calls place() later.
     */
    var rows: List<Row> = emptyList()
        set(v) { field = v; if (width > 0) place(); requestLayout(); invalidate() }

    private val dp = resources.displayMetrics.density
    /**
     * The scaled density is capped at 1.1 times the density, so large system font settings enlarge
     * labels by at most 10% over dp sizing.
     */
    private val sp = resources.displayMetrics.scaledDensity.coerceAtMost(1.1f * dp)
    /**
     * Keys with an empty code take up width in place() but get no rect, so they are neither drawn
     * nor hit.
     */
    internal val rects = ArrayList<Pair<Key, RectF>>()

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); textAlign = Paint.Align.CENTER }
    private val hintP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE5E5EA.toInt(); textSize = 10.5f * sp }
    /**
     * Held keys are drawn in PRESSED, including style 3 slots. Key is a data class, so two equal
     * keys share one highlight.
     */
    private val pressed = HashSet<Key>()

    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); style = Paint.Style.STROKE
        strokeWidth = 2.2f * dp; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val icon = Path()

    // per-finger state
    private class Track(val key: Key, val x0: Float) {
        var task: Runnable? = null
        // Set once the long-press alternate has fired; the lift then sends nothing.
        var long = false
        var drag = false
        // Set when rollover has committed the key early.
        var done = false
        var lastX = x0  // spacebar: last trackpad x
    }

    private val tracks = HashMap<Int, Track>()
    private val ui = Handler(Looper.getMainLooper())

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val w = MeasureSpec.getSize(wSpec)
        // Row heights are in dp, with 3dp padding added top and bottom; the height ignores hSpec.
        val totalH = rows.sumOf { it.h.toDouble() }
        val padH = 3f * dp
        setMeasuredDimension(w, (totalH * dp + padH * 2).toInt())
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) = place()

    private fun place() {
        rects.clear()
        val pad = 3f * dp
        val gap = 2.5f * dp
        val top = 3.5f * dp
        var y = pad
        for (row in rows) {
            val totalW = row.keys.sumOf { it.w.toDouble() }.toFloat()
            // For example, with weights summing to 10, a width of 1080px and a density of 3, unit
            // is (1080-18)/10 = 106.2px. A w=1.5 key then spans 159.3px, less a 2.5dp gap on each
            // side.
            val unit = (width - pad * 2) / totalW
            var x = pad
            for (k in row.keys) {
                val kw = unit * k.w
                if (k.code.isNotEmpty()) {
                    rects.add(k to RectF(x + gap, y + top, x + kw - gap, y + row.h * dp - top))
                }
                x += kw
            }
            y += row.h * dp
        }
    }

    override fun onDraw(c: Canvas) {
        // This rebuilds the rects if rows exist but no rects were placed yet.
        if (rects.isEmpty() && rows.isNotEmpty()) place()
        val r = 7f * dp
        for ((k, rc) in rects) {
            if (k.style != 3 || k in pressed) {
                fill.color = if (k in pressed) PRESSED else COLORS[k.style]
                c.drawRoundRect(rc, r, r, fill)
            }
            if (!drawIcon(c, k.code, rc)) {
                // The text size is the explicit sp size, or 20sp for one character, or otherwise
                // 15sp. It then shrinks 1sp at a time until the label fits within the key width
                // minus 6dp, or the size reaches 8sp.
                var size = if (k.size > 0) k.size * sp else if (k.label.length == 1) 20f * sp else 15f * sp
                text.textSize = size
                while (text.measureText(k.label) > rc.width() - 6 * dp && size > 8 * sp) { size -= sp; text.textSize = size }
                val fm = text.fontMetrics
                // Subtracting half of ascent plus descent centres the glyphs vertically; a hint
                // pushes the label 2dp down.
                c.drawText(k.label, rc.centerX(), rc.centerY() - (fm.ascent + fm.descent) / 2 + if (k.hint != null) 2f * dp else 0f, text)
                if (k.hint != null) c.drawText(k.hint, rc.left + 4f * dp, rc.top + 12f * dp, hintP)
            }
        }
    }

    /** Crisp vector glyphs for nav keys. */
    private fun drawIcon(c: Canvas, code: String, rc: RectF): Boolean {
        // Glyphs are drawn in a 24-unit box; right and redo reuse the left and undo paths,
        // mirrored by scale(-1, 1).
        icon.reset()
        when (code) {
            "left", "right" -> { icon.moveTo(15f, 6.5f); icon.lineTo(9.5f, 12f); icon.lineTo(15f, 17.5f) }
            "undo", "redo" -> {
                icon.moveTo(9f, 6f); icon.lineTo(4.5f, 10.5f); icon.lineTo(9f, 15f)
                icon.moveTo(4.5f, 10.5f); icon.lineTo(14.5f, 10.5f)
                icon.arcTo(RectF(10.5f, 10.5f, 19.5f, 19.5f), -90f, 180f)
                icon.lineTo(11f, 19.5f)
            }
            else -> return false
        }
        // The 24 units map to 19dp. The stroke width is divided by the scale so it stays 2.2dp on
        // screen.
        val scale = 19f * dp / 24f
        c.save()
        c.translate(rc.centerX(), rc.centerY())
        if (code == "redo" || code == "right") c.scale(-1f, 1f)
        c.scale(scale, scale)
        // Moves the box point (12, 12.5) onto the key centre.
        c.translate(-12f, -12.5f)
        stroke.strokeWidth = 2.2f * dp / scale
        c.drawPath(icon, stroke)
        c.restore()
        return true
    }

    private fun keyAt(x: Float, y: Float): Key? {
        rects.firstOrNull { it.second.contains(x, y) }?.let { return it.first }
        // fallback: nearest key whose row band we're in when slightly off edges
        var best: Pair<Key, RectF>? = null
        var bd = Float.MAX_VALUE
        for (p in rects) {
            val rc = p.second
            val dx = maxOf(rc.left - x, 0f, x - rc.right)
            val dy = maxOf(rc.top - y, 0f, y - rc.bottom)
            // Vertical distance is squared and weighted by 4, which counts it double and favours
            // keys in the same row.
            val d = dx * dx + dy * dy * 4f
            if (d < bd) { bd = d; best = p }
        }
        val b = best ?: return null
        // A touch more than 8dp above or below the nearest key hits nothing.
        if (y < b.second.top - 8f * dp || y > b.second.bottom + 8f * dp) return null
        return b.first
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val idx = e.actionIndex
        when (e.actionMasked) {
            // Rollover: a new finger commits any earlier finger not yet committed.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                for (t in tracks.values) {
                    // Only plain taps are committed here; repeat keys, space, and keys already
                    // done, long-pressed or dragging are skipped.
                    if (!t.done && !t.long && !t.drag && !t.key.repeat && t.key.code != "space") {
                        t.done = true
                        t.task?.let(ui::removeCallbacks)
                        listener?.onKey(t.key, false)
                    }
                }
                // A touch on no key creates no Track, so later moves and the lift for that pointer
                // are ignored.
                val k = keyAt(e.getX(idx), e.getY(idx)) ?: return true
                val tr = Track(k, e.getX(idx)); tracks[e.getPointerId(idx)] = tr
                pressed.add(k); invalidate()
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS)
                when {
                    // A repeat key fires at once, then after 380ms fires every 45ms until lift or
                    // cancel removes the callback.
                    k.repeat -> {
                        listener?.onKey(k, false)
                        tr.task = object : Runnable {
                            override fun run() { listener?.onKey(k, false); ui.postDelayed(this, 45) }
                        }.also { ui.postDelayed(it, 380) }
                    }
                    // A key with a hint sends its alternate with alt=true after 330ms, unless
                    // rollover has already committed it.
                    k.hint != null -> tr.task = Runnable {      // long-press alternate
                        if (!tr.done) {
                            tr.long = true
                            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                            listener?.onKey(k, true)
                        }
                    }.also { ui.postDelayed(it, 330) }
                }
            }
            MotionEvent.ACTION_MOVE -> for (i in 0 until e.pointerCount) {
                val t = tracks[e.getPointerId(i)] ?: continue
                if (t.key.code == "space") {
                    val x = e.getX(i)
                    val step = 9f * dp
                    // The trackpad starts after 14dp of travel, then sends one step per 9dp. At
                    // density 3 the step is 27px: a point 60px past lastX gives two steps and
                    // advances lastX by 54px, carrying the 6px left over.
                    if (!t.drag && abs(x - t.x0) > 14f * dp) {
                        t.drag = true
                    }
                    while (t.drag && abs(x - t.lastX) >= step) {
                        val dir = if (x > t.lastX) 1 else -1
                        listener?.onCursor(dir); t.lastX += dir * step
                    }
                }
            }
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                val t = tracks.remove(e.getPointerId(idx)) ?: return true
                // Removing the task stops a repeat or a pending long-press.
                t.task?.let(ui::removeCallbacks)
                pressed.remove(t.key); invalidate()
                // Commit on lift; done/long/drag/repeat keys are already handled.
                if (t.done || t.long || t.drag || t.key.repeat) return true
                // A spacebar that never dragged is committed here as a plain key.
                listener?.onKey(t.key, false)
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancel drops every track without sending any key.
                for (t in tracks.values) t.task?.let(ui::removeCallbacks)
                tracks.clear(); pressed.clear(); invalidate()
            }
        }
        return true
    }

    companion object {
        /**
         * Indexed by Key.style, so style must be 0 to 3 for onDraw to find a colour.
         */
        val COLORS = intArrayOf(
            Color.parseColor("#5E5E62"),   // 0 character key
            Color.parseColor("#3E3E42"),   // 1 function key
            Color.parseColor("#7B61FF"),   // 2 accent
            0x00000000                     // 3 blank slot (invisible)
        )
        val PRESSED = Color.parseColor("#8E8E93")
    }
}
