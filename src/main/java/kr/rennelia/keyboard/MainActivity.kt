/*
 * Shows the launcher screen: a note, a button that opens the system input method settings, and one
 * field per DEFAULTS kind filled with its current snippet. The fields are kept by kind and written
 * to the shared preferences on each pause, where KeyboardService reads them when a snippet key is
 * pressed.
 */
package kr.rennelia.keyboard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** The launcher screen and the input method's settings: how to turn the keyboard on, and the snippets its keys type. */
class MainActivity : Activity() {
    /**
     * Kept in DEFAULTS order and walked by onPause to save.
     */
    private val fields = LinkedHashMap<String, EditText>()

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val pad = (16 * resources.displayMetrics.density).toInt()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(TextView(context).apply {
                text = "Turn Rennelia on in the keyboard settings, then pick it while typing. " +
                    "The Name, Phone, Mail and Account keys type what you save below."
            })
            addView(Button(context).apply {
                text = "Keyboard settings"
                setOnClickListener { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) }
            })
            for (kind in KeyboardService.DEFAULTS.keys) addView(EditText(context).apply {
                // The hint for "name" becomes "Name".
                hint = kind.replaceFirstChar { it.uppercase() }
                setText(KeyboardService.snippet(context, kind))
                fields[kind] = this
            })
        })
        Update.check(this)
    }

    /**
     * Saves every field, changed or not, so edits survive leaving for the settings screen. apply
     * writes in the background.
     */
    override fun onPause() {
        super.onPause()
        val edit = KeyboardService.prefs(this).edit()
        for ((kind, f) in fields) edit.putString(kind, f.text.toString())
        edit.apply()
    }
}
