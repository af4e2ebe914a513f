package kr.rennelia.keyboard

/** One key. style: 0 normal, 1 function, 2 accent, 3 flat (blank slot). */
data class Key(
    val label: String,
    val code: String = label,
    val hint: String? = null,   // top-left character shown permanently
    val w: Float = 1f,
    val style: Int = 0,
    val repeat: Boolean = false,   // auto-repeat while held
    val size: Float = 0f,   // label text size in sp, 0 = default
)
