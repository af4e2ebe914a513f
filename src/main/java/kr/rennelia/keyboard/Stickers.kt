/*
 * Loads PNG stickers bundled as assets and sends them to the focused editor. list gives their
 * names and bitmap decodes one for display. send copies the asset into the cache folder, exposes
 * it through a FileProvider URI, and tries to commit it as rich content. If that is not possible,
 * it puts the URI on the clipboard and shows a toast.
 */
package kr.rennelia.keyboard

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import java.io.File

object Stickers {
    /** Sorted names of the .png files in the stickers asset folder. */
    fun list(ctx: Context): List<String> = ctx.assets.list("stickers")
        ?.filter { it.endsWith(".png") }?.sorted().orEmpty()

    fun bitmap(ctx: Context, name: String): Bitmap =
        ctx.assets.open("stickers/$name").use { BitmapFactory.decodeStream(it) }

    fun send(ctx: Context, name: String, ic: InputConnection?, info: EditorInfo?) {
        val f = File(ctx.cacheDir, "stickers/$name")
        f.parentFile?.mkdirs()
        // The copy is made only once; later sends of the same name reuse the cached file.
        if (!f.exists()) ctx.assets.open("stickers/$name").use { i -> f.outputStream().use { i.copyTo(it) } }
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
        val mimes = info?.let { EditorInfoCompat.getContentMimeTypes(it) } ?: arrayOf()
        val ok = ic != null && info != null && mimes.any { ClipDescription.compareMimeTypes("image/png", it) } &&
            InputConnectionCompat.commitContent(ic, info,
                InputContentInfoCompat(uri, ClipDescription(name, arrayOf("image/png")), null),
                InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null)
        // The fallback also runs when commitContent itself returns false.
        if (!ok) {
            ctx.getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newUri(ctx.contentResolver, name, uri))
            Toast.makeText(ctx, "이 앱은 키보드 그림을 안 받아요. 복사해 뒀으니 길게 눌러 붙여 넣으세요", Toast.LENGTH_LONG).show()
        }
    }
}
