/*
 * Runs an Android input method. Presses from KeyboardView arrive in onKey. There a single jamo
 * goes through Hangul and shows as composing text, and most other codes first end that
 * composition, then type text, move the cursor, switch layouts or open panels. The view is a
 * scrolling strip above a body that holds either the letter KeyboardView or the emoji panel.
 * refresh rebuilds the strip after each panel switch and selection change. The shift, language and
 * symbol flags choose the rows letters() loads, and SharedPreferences holds recent emoji and
 * snippets.
 */
package kr.rennelia.keyboard

import android.content.Context
import android.inputmethodservice.InputMethodService
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** The input method: Layouts' keys on a KeyboardView, Hangul composition, the emoji panel and a strip of suggestions or stickers. */
class KeyboardService : InputMethodService(), KeyboardView.Listener {
    private val hangul = Hangul()
    /**
     * 0 is off, 1 is the next letter only and 2 is locked. The shift key cycles 0→1→2→0 and
     * typed() clears only 1, so "shift h i" gives "Hi" and "shift shift a b" gives "AB".
     */
    private var shift = 0
    private var korean = true
    private var symbols = false
    /**
     * While true, refresh lists stickers and onUpdateSelection leaves the strip alone.
     */
    private var emoji = false
    private val dp get() = resources.displayMetrics.density
    private lateinit var kv: KeyboardView
    private lateinit var body: LinearLayout
    lateinit var strip: LinearLayout

    override fun onCreate() {
        super.onCreate()
        Thread { Suggest.load(this) }.start()
    }

    override fun onCreateInputView(): View {
        kv = KeyboardView(this).also { it.listener = this }
        strip = LinearLayout(this)
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF1C1C1E.toInt())
            addView(HorizontalScrollView(context).apply { addView(strip) }, LinearLayout.LayoutParams(-1, (44 * dp).toInt()))
            addView(body)
        }
        // The order matters: kv needs its rows before panel adds it. panel reads
        // body.layoutParams, which exist only once body is in root, and its refresh needs strip
        // built.
        letters(); panel(false)
        return root
    }

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        // A new editor drops Hangul's half-built syllable without committing it.
        hangul.reset()
    }

    override fun onUpdateSelection(os: Int, oe: Int, ns: Int, ne: Int, cs: Int, ce: Int) {
        super.onUpdateSelection(os, oe, ns, ne, cs, ce)
        // Selection updates can arrive before onCreateInputView has made the strip, and reading
        // the lateinit strip then would throw.
        if (!emoji && ::strip.isInitialized) refresh()
    }

    private fun letters() {
        kv.rows = when {
            symbols -> Layouts.symbols(if (korean) "가" else "ABC")
            korean -> Layouts.korean(shift)
            else -> Layouts.english(shift)
        }
    }

    /** Shows the emoji panel, Layouts.bodyHeight high, or the letters. */
    private fun panel(on: Boolean) {
        emoji = on
        body.removeAllViews()
        if (on) {
            // Height 0 with weight 1 lets the emoji grid take what the fixed body height leaves
            // above the bottom row. recent() is read on each opening, so newly typed emoji come
            // first.
            body.addView(ScrollView(this).apply { addView(keys(Layouts.emoji(recent()))) }, LinearLayout.LayoutParams(-1, 0, 1f))
            body.addView(keys(listOf(Layouts.emojiBottom)))
        } else body.addView(kv)
        // -2 is WRAP_CONTENT, so the letters size the body.
        body.layoutParams.height = if (on) (Layouts.bodyHeight * dp).toInt() else -2
        refresh()
    }

    private fun keys(rows: List<Row>) = KeyboardView(this).also { it.rows = rows; it.listener = this }

    /** The strip: stickers in the emoji panel, else emoji for the word before the cursor. */
    private fun refresh() {
        strip.removeAllViews()
        if (emoji) for (name in Stickers.list(this)) item(ImageView(this).apply {
            setImageBitmap(Stickers.bitmap(context, name)); contentDescription = name
        }) { Stickers.send(this, name, currentInputConnection, currentInputEditorInfo) }
        else {
            // The word is the last run of non-space characters in at most 20 characters before the
            // cursor, for example "좋아 강아지한테" gives "강아지한테". With no connection it is empty.
            val before = currentInputConnection?.getTextBeforeCursor(20, 0)?.toString().orEmpty()
            // A tapped suggestion goes through onKey like a key made from that emoji, so it ends
            // composition and clears a one-letter shift.
            for (e in Suggest.suggest(before.takeLastWhile { !it.isWhitespace() })) item(TextView(this).apply {
                text = e; textSize = 22f; gravity = Gravity.CENTER
            }) { onKey(Key(e), false) }
        }
    }

    private fun item(v: View, tap: () -> Unit) {
        val pad = (4 * dp).toInt()
        v.setPadding(pad, pad, pad, pad)
        v.setOnClickListener { tap() }
        strip.addView(v, LinearLayout.LayoutParams((48 * dp).toInt(), -1))
    }

    /**
     * One space-separated string under "recent", beside the snippet keys; the Emoji defaults are
     * used until one is typed.
     */
    private fun recent() = prefs(this).getString("recent", null)?.split(' ') ?: Emoji.DEFAULT_RECENT

    /** Ends the composition, leaving its syllable in the text. */
    private fun finish(ic: InputConnection) {
        if (hangul.composing) { ic.finishComposingText(); hangul.reset() }
    }

    /** Ends a one-letter shift once a character is typed. */
    private fun typed() {
        if (shift == 1) { shift = 0; letters() }
    }

    override fun onKey(k: Key, alt: Boolean) {
        val ic = currentInputConnection ?: return
        // A long press sends alt, and a key without a hint then does nothing.
        val c = if (alt) k.hint ?: return else k.code
        if (c.length == 1 && Hangul.isJamo(c[0])) {
            // done holds syllables Hangul has completed and now holds the open one: typing ㅏ after
            // 닭 gives done "달" and now "가".
            val (done, now) = hangul.input(c[0])
            if (done.isNotEmpty()) ic.commitText(done, 1)
            ic.setComposingText(now, 1)
            return typed()
        }
        // While composing, del takes off one jamo: with "가" open, two dels show "ㄱ" and then end
        // the composition.
        if (c == "del" && hangul.composing) { ic.setComposingText(hangul.back(), 1); return }
        // Every other key commits the open syllable first, so space after 한 types "한 ".
        finish(ic)
        when (c) {
            "shift" -> { shift = (shift + 1) % 3; letters() }
            "lang" -> { korean = !korean; symbols = false; letters() }
            "sym" -> { symbols = !symbols; letters() }
            "space" -> ic.commitText(" ", 1)
            "enter" -> sendKeyChar('\n')
            "del" -> sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
            "left" -> onCursor(-1)
            "right" -> onCursor(1)
            "undo" -> ic.performContextMenuAction(android.R.id.undo)
            "redo" -> ic.performContextMenuAction(android.R.id.redo)
            "hide" -> requestHideSelf(0)
            in DEFAULTS -> ic.commitText(snippet(this, c), 1)
            "emoji" -> panel(true)
            "abc" -> panel(false)
            else -> {
                // Emoji-panel codes carry an "e:" prefix. Any other code, such as a letter, is
                // typed as it stands.
                val e = c.removePrefix("e:")
                // Moves e to the front without duplicates: recents "😀 😂" and e 😂 give "😂 😀".
                if (e != c) prefs(this).edit().putString("recent", (listOf(e) + (recent() - e)).joinToString(" ")).apply()
                ic.commitText(e, 1)
                typed()
            }
        }
    }

    override fun onCursor(step: Int) {
        // Only the sign of step counts, and each call sends one arrow key.
        currentInputConnection?.let(::finish)
        sendDownUpKeyEvents(if (step > 0) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT)
    }

    /**
     * mapOf keeps insertion order, which MainActivity's fields follow. snippet's getValue throws
     * for a kind outside DEFAULTS, and onKey checks membership first.
     */
    companion object {
        /** The snippet kinds, in the order of their keys, with BuildConfig's values. */
        val DEFAULTS = mapOf(
            "name" to BuildConfig.S_NAME, "phone" to BuildConfig.S_PHONE,
            "mail" to BuildConfig.S_MAIL, "account" to BuildConfig.S_ACCOUNT,
        )

        /** Where the launcher screen saves the snippets and the service its recent emoji. */
        fun prefs(ctx: Context) = ctx.getSharedPreferences("keyboard", Context.MODE_PRIVATE)

        /** The snippet of that kind (name, phone, mail, account): the saved one, else BuildConfig's. */
        fun snippet(ctx: Context, kind: String) = prefs(ctx).getString(kind, null) ?: DEFAULTS.getValue(kind)
    }
}
