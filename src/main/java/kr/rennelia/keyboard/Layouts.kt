package kr.rennelia.keyboard

/**
 * Heights: number row shorter, function rows (space/enter, Korean·English·Symbols, etc.) taller.
 *   numbers 37 / tools 37 / KEY_H 46.
 */
object Layouts {

    private const val NUM_H = 37f      // Numbers 1-0
    private const val TOOL_H = 37f     // Tools (undo/redo/navigation/emoji/hide)
    private const val KEY_H = 46f      // QWERTY / bottom row (Korean·English·Symbols, space, Enter)

    /**
     * Only the row height comes from NUM_H; each key's size is its label's text size.
     */
    val numbers = Row("1234567890".map { Key("$it", size = 19f) }, NUM_H)

    // Undo/redo · name/phone/mail/account · text navigation (left/right) · emoji · hide.
    val tools = Row(
        listOf(
            Key("↶", code = "undo", size = 26f),
            Key("↷", code = "redo", size = 26f),
            Key("Name", code = "name", size = 14f),
            Key("Phone", code = "phone", size = 14f),
            Key("Mail", code = "mail", size = 14f),
            Key("Account", code = "account", size = 11f),
            Key("‹", code = "left", style = 1, repeat = true, size = 24f),
            Key("›", code = "right", style = 1, repeat = true, size = 24f),
            Key("☺", code = "emoji", size = 22f),
            Key("⌨", code = "hide", size = 20f),
        ),
        TOOL_H,
    )
    /**
     * A half-width spacer on both ends centres the 9-key middle row under the 10-key top row: 0.5
     * + 9 + 0.5 = 10 widths.
     */
    private val half = Key(" ", code = "", w = 0.5f)           // Offset for QWERTY middle row / Korean ㅣ row
    private val del = Key("⌫", code = "del", w = 1.5f, style = 1, repeat = true, size = 20f)

    // Emoji mode bottom row: [ABC] space [⌫]
    val emojiBottom = Row(
        listOf(
            Key("가", code = "abc", w = 1.5f, style = 1, size = 16f),
            Key("간격", code = "space", w = 5f, size = 15f),
            del,
        ),
        KEY_H,
    )

    /**
     * Each label takes the hint at the same index. A short or null hints string leaves the rest
     * with a null hint.
     */
    private fun line(labels: String, hints: String?) = labels.mapIndexed { i, c ->
        Key(c.toString(), hint = hints?.getOrNull(i)?.toString())
    }

    /**
     * State 2 shows the caps-lock glyph. Any state above 0 gives style 2 instead of 1.
     */
    private fun shift(state: Int) = Key(
        if (state == 2) "⇪" else "⇧",
        code = "shift",
        w = 1.5f,
        style = if (state > 0) 2 else 1,
        size = 22f,
    )

    /**
     * Widths add up to 1.3 + 1.2 + 4.7 + 1.0 + 1.6 = 9.8.
     */
    private fun bottom(lang: String, space: String) = Row(
        listOf(
            Key(lang, code = "sym", w = 1.3f, style = 1, size = 16f),
            Key("🌐", code = "lang", w = 1.2f, style = 1, size = 18f),
            Key(space, code = "space", w = 4.7f, size = 15f),
            Key(".", w = 1.0f, style = 1),
            Key("⏎", code = "enter", w = 1.6f, style = 1, size = 24f),
        ),
        KEY_H,
    )

    // ── Layouts: number + tools strip + 4 rows ──

    fun korean(sh: Int): List<Row> {
        // Shift swaps ㅂㅈㄷㄱㅅ for their doubled forms and ㅐㅔ for ㅒㅖ, while ㅛㅕㅑ stay the same.
        val c = if (sh > 0) "ㅃㅉㄸㄲㅆㅛㅕㅑㅒㅖ" else "ㅂㅈㄷㄱㅅㅛㅕㅑㅐㅔ"
        return listOf(
            numbers,
            tools,
            Row(line(c, "1234567890"), KEY_H),
            Row(listOf(half) + line("ㅁㄴㅇㄹㅎㅗㅓㅏㅣ", "()_-~:;\'\"") + half, KEY_H),
            Row(listOf(shift(sh)) + line("ㅋㅌㅊㅍㅠㅜㅡ", "/=+@,!?") + del, KEY_H),
            bottom("123", "간격"),
        )
    }

    /**
     * Every shifted state, including caps lock, gives uppercase.
     */
    private fun caseFor(sh: Int, s: String) = if (sh > 0) s.uppercase() else s

    fun english(sh: Int): List<Row> = listOf(
        numbers,
        tools,
        Row(line(caseFor(sh, "qwertyuiop"), "1234567890"), KEY_H),
        Row(listOf(half) + line(caseFor(sh, "asdfghjkl"), "()_-~:;\'\"") + half, KEY_H),
        Row(listOf(shift(sh)) + line(caseFor(sh, "zxcvbnm"), "/=+@,!?") + del, KEY_H),
        bottom("123", "space"),
    )

    /**
     * The back label goes on the "sym" key, and del.copy narrows only this row's delete key,
     * leaving the shared del at 1.5.
     */
    fun symbols(back: String): List<Row> = listOf(
        numbers,
        tools,
        Row(line("!@#$%^&*()", null), KEY_H),
        Row(line("-_=+;:'\",?", null), KEY_H),
        Row(line("₩~`/\\|", null) + listOf(
            Key("<", hint = "["), Key(">", hint = "]"), Key("·", hint = "{"), Key("…", hint = "}"),
        ) + del.copy(w = 1.3f), KEY_H),
        bottom(back, "간격"),
    )

    /**
     * Emoji mode: grid of bare emojis, 8 columns per row, 42 high each.
     * No extra key above — ABC is merged into the bottom row (emojiBottom).
     * Recent emojis come first, then default set.
     */
    fun emoji(recent: List<String>): List<Row> {
        // distinct keeps the first occurrence, so a recent emoji shows once, in recent order, and
        // is dropped from the default set.
        val all = (recent + Emoji.ALL).distinct()
        // Rows of 8 columns; the last row is padded with blank keys
        val chunked = all.chunked(8).map { it.toMutableList() }
        // For example, 19 emoji give rows of 8, 8 and 3, and the last row gets 5 blanks. Blanks
        // get an empty code below.
        for (r in chunked) while (r.size < 8) r.add("")

        return chunked.map { row ->
            Row(row.map { e ->
                Key(label = e,
                    code = if (e.isEmpty()) "" else "e:$e",
                    style = 3,
                    size = 23f)
            }, 42f)
        }
    }

    /**
     * This is a constant that does not depend on the layout or on how many emoji rows there are.
     */
    val bodyHeight: Float
        get() = 264f
}
