package kr.rennelia.keyboard

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CompletableFuture

/**
 * Plays the phone under Robolectric for the start and the tests: an editor on a screen (editor: text, a multi-line
 * field; action, one line with the action Send; image, a field that accepts image/png), the keyboard service started
 * on it, and a finger on its keys.
 */
class Host(editor: String = "text") {
    val screen = Robolectric.buildActivity(Activity::class.java).setup()
    val edit = EditText(screen.get())
    val svc: KeyboardService = Robolectric.buildService(KeyboardService::class.java).create().get()
    val view: View
    var action: Int? = null
    var received: Uri? = null
    var hidden = false
    private val dp = svc.resources.displayMetrics.density

    init {
        if (editor == "action") {
            edit.isSingleLine = true
            edit.imeOptions = EditorInfo.IME_ACTION_SEND
            edit.setOnEditorActionListener { _, id, _ -> action = id; true }
        } else edit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        screen.get().setContentView(edit)
        edit.requestFocus()
        screen.windowFocusChanged(true)
        val info = EditorInfo()
        var ic = edit.onCreateInputConnection(info)
        if (editor == "image") {
            EditorInfoCompat.setContentMimeTypes(info, arrayOf("image/png"))
            ic = InputConnectionCompat.createWrapper(ic, info) { c, _, _ -> received = c.contentUri; true }
        }
        // The system's side of requestHideSelf: it notes the request.
        val ops = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInputMethodPrivilegedOperations::class.java)) { _, m, args ->
            if (m.name == "hideMySoftInput") hidden = true
            args?.filterIsInstance<CompletableFuture<Any?>>()?.forEach { it.complete(null) }
            null
        }
        ReflectionHelpers.callInstanceMethod<Any>(ReflectionHelpers.getField(svc, "mPrivOps"), "set",
            ClassParameter.from(IInputMethodPrivilegedOperations::class.java, ops))
        svc.onCreateInputMethodInterface().startInput(ic, info)
        view = svc.onCreateInputView()
        svc.onStartInputView(info, false)
        Suggest.load(svc)
    }

    /** Lays the input view out 1080 px wide, as the phone would. */
    fun layout() {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }

    /**
     * Touches the key of that code at its centre; `code~` holds it a second, `drag:N` slides N steps on the space bar,
     * `strip:N` taps the N-th item of the strip. Throws for a code that no key on show has.
     */
    fun press(code: String) {
        layout()
        if (code.startsWith("strip:")) {
            svc.strip.getChildAt(code.substring(6).toInt() - 1)?.performClick() ?: throw IllegalArgumentException("no strip item: $code")
        } else {
            val drag = if (code.startsWith("drag:")) code.substring(5).toInt() else 0
            val keyCode = if (drag != 0) "space" else code.removeSuffix("~")
            // A letter's code finds its shifted key too, as the finger goes to the same place.
            val keys = all(view).filterIsInstance<KeyboardView>().flatMap { b -> b.rects.map { (k, rc) -> Triple(b, k, rc) } }
            val (kv, _, rc) = keys.firstOrNull { it.second.code == keyCode } ?: keys.firstOrNull { it.second.code.equals(keyCode, true) }
                ?: throw IllegalArgumentException("no key: $code")
            fun touch(action: Int, x: Float) =
                kv.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, rc.centerY(), 0))
            touch(MotionEvent.ACTION_DOWN, rc.centerX())
            if (drag != 0) for (i in 1..Math.abs(drag)) touch(MotionEvent.ACTION_MOVE, rc.centerX() + Integer.signum(drag) * (9 * i + 6) * dp)
            if (code.endsWith("~")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            touch(MotionEvent.ACTION_UP, rc.centerX())
        }
        shadowOf(Looper.getMainLooper()).idle()
        svc.onUpdateSelection(0, 0, edit.selectionStart, edit.selectionEnd, -1, -1)
    }

    fun type(keys: String) = keys.split(' ').filter { it.isNotEmpty() }.forEach(::press)

    /** The editor's text with | at the cursor. */
    fun text() = edit.text.toString().let { it.substring(0, edit.selectionStart) + "|" + it.substring(edit.selectionStart) }

    /** The strip's items: emoji, or sticker names. */
    fun strip() = (0 until svc.strip.childCount).map { svc.strip.getChildAt(it).let { v -> (v as? TextView)?.text ?: v.contentDescription } }

    companion object {
        fun all(v: View): List<View> =
            listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

        /** Writes what the view shows as a PNG. */
        fun picture(v: View, file: String) {
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b))
            File(file).outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
