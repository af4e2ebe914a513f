package kr.rennelia.keyboard

/** 한글 조합. 자모 입력을 받아 현재 음절(초+중[+종])을 조합하고, 겹모음/겹받침을 합치며, 모음이 오면 겹받침을 나눈다. */
class Hangul {
    data class Syllable(val cho: Char? = null, val jung: Char? = null, val jong: Char? = null)

    /**
     * The syllable being composed; back() rebuilds it from keys rather than undoing it step by
     * step.
     */
    private var s = Syllable()
    /**
     * The jamo typed for the current syllable, in order, so back() can drop the last one and
     * replay the rest.
     */
    private val keys = ArrayList<Char>()

    val composing: Boolean get() = keys.isNotEmpty()

    fun reset() { s = Syllable(); keys.clear() }

    /** 자모 j를 입력해 처리.
     *  반환: (이전까지 완성된 텍스트, 현재 조합 중인 음절) */
    fun input(j: Char): Pair<String, String> {
        val t = add(s, j)
        if (t != null) { s = t; keys.add(j); return "" to text(s) }

        // A vowel that cannot join moves the final consonant to a new syllable. For example, 갃 + ㅏ
        // gives 각 and 사, and 간 + ㅏ gives 가 and 나.
        if (isVowel(j) && s.jong != null) {
            val (stay, move) = split(s.jong!!)
            val before = text(s.copy(jong = stay))
            s = Syllable(cho = move, jung = j, jong = null) // 종성이 모음을 가진 음절의 초성으로
            keys.clear(); keys.add(move); keys.add(j)
            return before to text(s)
        }
        val before = text(s)
        // The jamo starts a fresh syllable. If it cannot begin one, the syllable is left empty.
        s = add(Syllable(), j) ?: Syllable()
        keys.clear(); keys.add(j)
        return before to text(s)
    }

    /** 마지막 자모를 지운 뒤 다시 조합한 음절 텍스트 (입력된 자모가 없으면 null) */
    fun back(): String? {
        if (keys.isEmpty()) return null
        keys.removeAt(keys.size - 1)
        s = Syllable()
        // Replaying through add(); a jamo that no longer fits is skipped.
        for (k in keys) s = add(s, k) ?: s
        return text(s)
    }

    companion object {
        const val CHO = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ"
        const val JUNG = "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ"
        const val JONG = " ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ"

        private val VOWEL_PAIR = mapOf(
            "ㅗㅏ" to 'ㅘ', "ㅗㅐ" to 'ㅙ', "ㅗㅣ" to 'ㅚ',
            "ㅜㅓ" to 'ㅝ', "ㅜㅔ" to 'ㅞ', "ㅜㅣ" to 'ㅟ', "ㅡㅣ" to 'ㅢ',
        )
        private val JONG_PAIR = mapOf(
            "ㄱㅅ" to 'ㄳ', "ㄴㅈ" to 'ㄵ', "ㄴㅎ" to 'ㄶ', "ㄹㄱ" to 'ㄺ',
            "ㄹㅁ" to 'ㄻ', "ㄹㅂ" to 'ㄼ', "ㄹㅅ" to 'ㄽ', "ㄹㅌ" to 'ㄾ',
            "ㄹㅍ" to 'ㄿ', "ㄹㅎ" to 'ㅀ', "ㅂㅅ" to 'ㅄ',
        )
        /**
         * Reverse of JONG_PAIR, for example ㄺ → (ㄹ, ㄱ), so split() can divide a double final.
         */
        private val JONG_SPLIT = JONG_PAIR.entries.associate { (k, v) -> v to (k[0] to k[1]) }

        private fun add(s: Syllable, j: Char): Syllable? =
            if (isVowel(j)) {
                when {
                    // A vowel never attaches after a final here; input() handles that case by
                    // splitting.
                    s.jong != null -> null
                    s.jung == null -> s.copy(jung = j)
                    else -> VOWEL_PAIR["${s.jung}$j"]?.let { s.copy(jung = it) }
                }
            } else {
                when {
                    s.cho == null && s.jung == null ->
                        if (CHO.contains(j)) Syllable(cho = j) else null
                    s.cho != null && s.jung != null -> when {
                        // Index 0 of JONG is a space meaning no final, so a space is rejected.
                        s.jong == null -> if (j != ' ' && JONG.contains(j)) s.copy(jong = j) else null
                        else -> JONG_PAIR["${s.jong}$j"]?.let { s.copy(jong = it) }
                    }
                    else -> null
                }
            }

        private fun split(jong: Char): Pair<Char?, Char> =
            JONG_SPLIT[jong] ?: (null to jong)

        /**
         * Uses the Unicode formula 0xAC00 + (cho×21 + jung)×28 + jong. For 한, ㅎ=18, ㅏ=0, ㄴ=4 gives
         * 0xAC00 + 10584 + 4 = 0xD55C.
         */
        fun text(s: Syllable): String = when {
            s.cho != null && s.jung != null ->
                (0xAC00 + (CHO.indexOf(s.cho) * 21 + JUNG.indexOf(s.jung)) * 28 +
                        (s.jong?.let { JONG.indexOf(it) } ?: 0)).toChar().toString()
            s.cho != null -> s.cho.toString()
            s.jung != null -> s.jung.toString()
            else -> ""
        }

        /**
         * Both ranges are in the compatibility-jamo block, where vowels follow all consonants.
         */
        fun isJamo(c: Char) = c in 'ㄱ'..'ㅣ'
        fun isVowel(c: Char) = c in 'ㅏ'..'ㅣ'
    }
}
