/*
 * Drives the real service through Host. Each test types a space-separated list of keys and checks
 * the editor text, with | at the cursor, or what reached the system. It also covers resource ids,
 * snippet saving on the launcher screen, recent emoji and both kinds of strip.
 */
package kr.rennelia.keyboard

import android.content.ClipboardManager
import android.provider.Settings
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** What the keyboard does, each through the service as Android starts it, with a finger on its keys. */
@RunWith(RobolectricTestRunner::class)
class KeyboardServiceTest {
    /**
     * A fresh Host for each call, so each expectation starts from an empty editor.
     */
    private fun typed(keys: String, editor: String = "text") = Host(editor).apply { type(keys) }

    @Test fun resourcesLoadWithRJavaIds() {
        val ids = listOf(R.color.icon_bg, R.drawable.ic_fg, R.mipmap.ic_launcher, R.style.App, R.xml.files, R.xml.method)
        assertEquals(listOf("color/icon_bg", "drawable/ic_fg", "mipmap/ic_launcher", "style/App", "xml/files", "xml/method"),
            ids.map { RuntimeEnvironment.getApplication().resources.getResourceName(it).substringAfter(':') })
        RuntimeEnvironment.getApplication().getDrawable(R.mipmap.ic_launcher)!!
    }

    @Test fun koreanComposesAndDeletesJamoByJamo() {
        assertEquals("한글|", typed("ㅎ ㅏ ㄴ ㄱ ㅡ ㄹ").text())
        // ㄷㅏㄹㄱㅏ commits 달 and leaves 가 open, and the two dels take ㅏ and then ㄱ off it.
        assertEquals("달|", typed("ㄷ ㅏ ㄹ ㄱ ㅏ del del").text())
    }

    /**
     * One shift capitalises h only, two lock it for a and b, and a third turns it off for c.
     */
    @Test fun englishShiftOnceCapsLockOff() = assertEquals("HiABc|", typed("lang shift h i shift shift a b shift c").text())

    /**
     * Held keys type their hints: 1 on ㅂ and ! on n.
     */
    @Test fun longPressTypesTheHint() = assertEquals("1!|", typed("ㅂ~ lang n~").text())

    /**
     * lang commits 하 before switching, and sym toggles back to the letters of the current
     * language.
     */
    @Test fun symbolsAndBackAndLanguage() = assertEquals("!하?a|", typed("sym ! sym ㅎ ㅏ lang sym ? sym a").text())

    @Test fun numbersSpaceEnterDeleteWithRepeat() {
        val h = typed("1 . 2 space enter 3 4 del")
        assertEquals("1.2 \n3|", h.text())
        // Held for a second, del repeats until the text is gone.
        h.press("del~")
        assertEquals("|", h.text())
        // In a one-line editor with Send, enter performs that action instead of typing a newline.
        val action = typed("lang a enter", "action")
        assertEquals(EditorInfo.IME_ACTION_SEND, action.action)
        assertEquals("a|", action.text())
    }

    /**
     * abc leaves the cursor at 3. Two lefts give 1, drag:1 gives 2, right gives 3 and drag:-3
     * gives 0.
     */
    @Test fun cursorKeysAndTrackpad() = assertEquals("|abc", typed("lang a b c left left drag:1 right drag:-3").text())

    @Test fun undoRedo() {
        assertEquals("a|b", typed("lang a b left c undo").text())
        assertEquals("ab c|", typed("lang a b space c undo redo").text())
    }

    @Test fun launcherScreenOpensKeyboardSettingsAndSavesSnippets() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val views = Host.all(screen.get().window.decorView)
        views.filterIsInstance<Button>().single().performClick()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(screen.get()).nextStartedActivity.action)
        val fields = views.filterIsInstance<EditText>()
        assertEquals(listOf("Name", "Phone", "Mail", "Account"), fields.map { it.hint })
        fields[0].setText("Kim")
        fields[1].setText("010")
        screen.pause()
        // The snippets saved on pause are what a newly started keyboard types.
        assertEquals("Kim 010|", typed("name space phone mail").text())
    }

    @Test fun hideKeyHidesTheKeyboard() = assertTrue(typed("hide").hidden)

    @Test fun emojiPanelKeepsRecentFirst() {
        val panel = { h: Host -> h.layout(); Host.all(h.view).filterIsInstance<KeyboardView>().first().rects.map { it.first.label } }
        val h = typed("emoji")
        assertEquals(Emoji.DEFAULT_RECENT, panel(h).take(5))
        // After 🐶😀🐶 and two dels only 🐶 is left. Reopening the panel lists 🐶 and then 😀 ahead of
        // the older recents, and a new Host still sees 🐶 first because recents live in the
        // preferences.
        h.type("e:🐶 e:😀 e:🐶 del del space abc emoji")
        assertEquals("🐶 |", h.text())
        assertEquals(listOf("🐶", "😀", "😂"), panel(h).take(3))
        assertEquals("🐶", panel(typed("emoji"))[0])
    }

    @Test fun suggestionForTheWordBeforeTheCursorIsTyped() {
        // Host reports a selection change after each key, so the strip already holds emoji for
        // 강아지한테.
        val h = typed("ㄱ ㅏ ㅇ ㅇ ㅏ ㅈ ㅣ ㅎ ㅏ ㄴ ㅌ ㅔ")
        assertEquals("🐶", h.strip().first())
        h.press("strip:1")
        assertEquals("강아지한테🐶|", h.text())
    }

    @Test fun stickerSentOrCopied() {
        // An editor that accepts image/png receives the sticker's content URI. A plain text editor
        // does not, and the sticker goes to the clipboard with a toast.
        val sent = typed("emoji strip:1", "image")
        assertEquals(listOf("circle.png", "square.png", "triangle.png"), sent.strip())
        assertEquals("content://com.rennelia.keyboard.files/stickers/circle.png", sent.received.toString())
        val copied = typed("emoji strip:2")
        val clip = copied.svc.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("content://com.rennelia.keyboard.files/stickers/square.png", clip.getItemAt(0).uri.toString())
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
    }
}
