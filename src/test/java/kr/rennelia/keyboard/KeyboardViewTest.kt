/*
 * Tests KeyboardView alone with one row, 1080 px wide, recording what reaches its listener: the
 * code, the hint for alt presses, or each cursor step. Touches go straight to onTouchEvent, and
 * the Robolectric main looper moves time, so holds are exact to the millisecond.
 */
package kr.rennelia.keyboard

import android.os.Looper
import android.view.MotionEvent
import android.view.MotionEvent.PointerCoords
import android.view.MotionEvent.PointerProperties
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KeyboardViewTest {
    private val sent = ArrayList<String>()
    private val kv = KeyboardView(RuntimeEnvironment.getApplication()).apply {
        // a has hint 1, del repeats and space is wide enough to drag on.
        rows = listOf(Row(listOf(Key("a", hint = "1"), Key("b"), Key("⌫", "del", repeat = true), Key("space", w = 7f)), 46f))
        listener = object : KeyboardView.Listener {
            override fun onKey(k: Key, alt: Boolean) { sent.add(if (alt) "${k.hint}" else k.code) }
            override fun onCursor(step: Int) { sent.add("$step") }
        }
        measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED)
        layout(0, 0, 1080, measuredHeight)
    }
    private val dp = kv.resources.displayMetrics.density

    private fun x(code: String) = kv.rects.first { it.first.code == code }.second.centerX()

    /** One event with a finger at each x, in pointer-id order. */
    private fun touch(action: Int, vararg xs: Float) = kv.onTouchEvent(MotionEvent.obtain(0, 0, action, xs.size,
        Array(xs.size) { PointerProperties().apply { id = it } },
        Array(xs.size) { i -> PointerCoords().apply { x = xs[i]; y = kv.rects[0].second.centerY() } }, 0, 0, 1f, 1f, 0, 0, 0, 0))

    /**
     * Runs main-looper callbacks due within ms, which fires the long-press and repeat timers.
     */
    private fun hold(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun rolloverSendsTheEarlierKeyWhenTheNextFingerLands() {
        touch(MotionEvent.ACTION_DOWN, x("a"))
        // A second finger landing on b sends the still-held a at once.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), x("a"), x("b"))
        assertEquals(listOf("a"), sent)
        // b is sent when its finger lifts, and a's later lift adds nothing.
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), x("a"), x("b"))
        touch(MotionEvent.ACTION_UP, x("a"))
        assertEquals(listOf("a", "b"), sent)
    }

    /**
     * 329 ms is still a tap, while 330 ms is a long press that sends only the hint. b has no hint,
     * so holding it sends b.
     */
    @Test fun longPressSendsTheHintAloneAndATapTheKey() {
        touch(MotionEvent.ACTION_DOWN, x("a")); hold(329); touch(MotionEvent.ACTION_UP, x("a"))
        touch(MotionEvent.ACTION_DOWN, x("a")); hold(330); touch(MotionEvent.ACTION_UP, x("a"))
        touch(MotionEvent.ACTION_DOWN, x("b")); hold(1000); touch(MotionEvent.ACTION_UP, x("b"))
        assertEquals(listOf("a", "1", "b"), sent)
    }

    /**
     * One send on press, a second at 380 ms and a third at 425 ms, then nothing after lift.
     */
    @Test fun repeatFiresOnPressThenAfter380AndEvery45msUntilLift() {
        touch(MotionEvent.ACTION_DOWN, x("del"))
        hold(379); assertEquals(1, sent.size)
        hold(1 + 45); assertEquals(3, sent.size)
        touch(MotionEvent.ACTION_UP, x("del")); hold(1000)
        assertEquals(3, sent.size)
    }

    /**
     * Moving to +14 dp sends nothing, +30 dp sends three right steps and -1 dp three left, and
     * none of this types space. A later plain tap does.
     */
    @Test fun spaceBarDragMovesOneStepPer9dpPastA14dpStart() {
        val x0 = x("space")
        touch(MotionEvent.ACTION_DOWN, x0)
        touch(MotionEvent.ACTION_MOVE, x0 + 14 * dp)
        assertEquals(emptyList<String>(), sent)
        touch(MotionEvent.ACTION_MOVE, x0 + 30 * dp)
        touch(MotionEvent.ACTION_MOVE, x0 - 1 * dp)
        touch(MotionEvent.ACTION_UP, x0 - 1 * dp)
        assertEquals(listOf("1", "1", "1", "-1", "-1", "-1"), sent)
        touch(MotionEvent.ACTION_DOWN, x0); touch(MotionEvent.ACTION_UP, x0)
        assertEquals("space", sent.last())
    }
}
