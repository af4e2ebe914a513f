/*
 * Runs the app from the command line under Robolectric. It fills the launcher's fields from a
 * property, presses its button and pauses to save. Then it types the keys on a Host and prints the
 * text, the strip, the editor action, any hide request, clipboard, received content, toast and
 * started activity. It also writes two PNGs under target.
 */
package kr.rennelia.keyboard

import android.content.ClipboardManager
import android.widget.Button
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start: `mvn -q test -Dtest=Launch -Dkeys="…" [-Deditor=text|action|image] [-Dsnippets="name=…;phone=…"]`.
 * Opens the launcher screen, then types the keys on the keyboard started on an editor, and prints what happened.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val root = app.get().window.decorView
        // Splits on ';', drops pieces without '=', trims the key and keeps the value: "name=A;
        // phone=B" gives name→A and phone→B.
        val snippets = System.getProperty("snippets").orEmpty().split(';').filter { '=' in it }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=') }
        for (v in Host.all(root)) {
            // A field matches when its hint, lowercased, equals a snippet kind.
            if (v is EditText) snippets[v.hint.toString().lowercase()]?.let(v::setText)
            // Clicks the settings button, so the started activity is printed.
            if (v is Button) v.performClick()
        }
        Host.picture(root, "target/launcher.png")
        // Pausing saves the fields before the keyboard reads them.
        app.pause().stop()
        val host = Host(System.getProperty("editor", "text"))
        for (k in System.getProperty("keys").orEmpty().split(' ').filter { it.isNotEmpty() }) {
            // A key not on show is printed as an error, and the rest still run.
            try { host.press(k) } catch (e: IllegalArgumentException) { println("error: ${e.message}") }
        }
        println("text: " + host.text())
        host.strip().takeIf { it.isNotEmpty() }?.let { println("strip: " + it.joinToString(" ")) }
        host.action?.let { println("editor action: $it") }
        if (host.hidden) println("hide requested")
        host.svc.getSystemService(ClipboardManager::class.java)?.primaryClip?.let { println("clipboard: " + it.getItemAt(0).uri) }
        host.received?.let { println("content received: $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        shadowOf(app.get()).nextStartedActivity?.let { println("started: " + it.action) }
        host.layout()
        Host.picture(host.view, "target/keyboard.png")
    }
}
