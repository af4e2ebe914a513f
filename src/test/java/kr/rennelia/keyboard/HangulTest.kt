/*
 * Checks Hangul alone: how jamo typed one by one join into syllables, when a jamo starts a new
 * one, and how back undoes the open syllable.
 */
package kr.rennelia.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class HangulTest {
    /** The text that typing these jamo leaves: what Hangul completed, then the syllable being composed. */
    private fun typed(h: Hangul, jamo: String) = jamo.map { h.input(it) }.let { r -> r.joinToString("") { it.first } + r.last().second }

    @Test fun composesDoubleVowelsAndDoubleFinals() {
        assertEquals("왜", typed(Hangul(), "ㅇㅗㅐ"))
        assertEquals("닭", typed(Hangul(), "ㄷㅏㄹㄱ"))
    }

    @Test fun vowelAfterAFinalTakesItIntoTheNextSyllable() {
        // The final ㄱ moves into the next syllable when ㅏ follows.
        assertEquals("달가", typed(Hangul(), "ㄷㅏㄹㄱㅏ"))
        assertEquals("가나", typed(Hangul(), "ㄱㅏㄴㅏ"))
        assertEquals("까", typed(Hangul(), "ㄲㅏ"))
    }

    @Test fun jamoThatCannotJoinStartANewSyllable() {
        assertEquals("ㄱㄴ", typed(Hangul(), "ㄱㄴ"))
        assertEquals("ㅏㅓ", typed(Hangul(), "ㅏㅓ"))
        assertEquals("아ㄸ", typed(Hangul(), "ㅇㅏㄸ"))
    }

    @Test fun backTakesTheLastJamoOffTheSyllableBeingComposed() {
        val h = Hangul()
        typed(h, "ㄷㅏㄹㄱ")
        // back walks 닭 down one jamo at a time to empty, then gives null because nothing is open.
        assertEquals(listOf("달", "다", "ㄷ", ""), List(4) { h.back() })
        assertNull(h.back())
        typed(h, "ㄷㅏㄹㄱㅏ")
        // Only the open 가 can be undone, since 달 was already handed back as completed.
        assertEquals(listOf("ㄱ", ""), List(2) { h.back() })
        assertFalse(h.composing)
    }
}
