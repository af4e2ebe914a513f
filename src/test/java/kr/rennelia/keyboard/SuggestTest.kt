/*
 * Checks Suggest against the data Suggest.load reads: ranking of dictionary hits, one-letter
 * keywords, exact, compound and prefix matches, stripping of particles, and no result after a
 * non-letter.
 */
package kr.rennelia.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SuggestTest {
    /**
     * Loads before each test on the test's own thread.
     */
    @Before fun load() = Suggest.load(RuntimeEnvironment.getApplication())

    @Test fun dictScoresByTheLongestKeywordHit() = assertEquals(listOf("🐬", "🐳", "🐋"), Suggest.suggest("돌고래").take(3))

    @Test fun oneLetterKeyAloneOrWithAParticleOnly() {
        assertEquals("🐶", Suggest.suggest("개").first())
        // 개 matches alone or followed by the particle 가, but not as the start of 개미.
        assertEquals("🐶", Suggest.suggest("개가").first())
        assertFalse("🐶" in Suggest.suggest("개미"))
    }

    @Test fun cldrExactCompoundAndPrefixMatches() {
        assertEquals(listOf("🤭"), Suggest.suggest("앗"))
        assertEquals("🙃", Suggest.suggest("완전뒤집힘").first())
        assertEquals("🙃", Suggest.suggest("뒤집").first())
    }

    @Test fun particlesAreStrippedForExactMatches() {
        assertEquals("🙇", Suggest.suggest("넙죽은").first())
        assertEquals("🤲", Suggest.suggest("기도한테").first())
    }

    @Test fun noSuggestionAfterANonLetter() {
        assertTrue(Suggest.suggest("강아지.").isEmpty())
        assertTrue(Suggest.suggest(" ").isEmpty())
    }
}
