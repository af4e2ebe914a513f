package kr.rennelia.keyboard

/** One key. mod: 0 normal, 1 function, 2 accent, 3 flat (blank slot). */
data class Key(
    val label: String,
    val tag: String = label,
    val hint: String? = null,   // top-left character shown permanently
    val w: Float = 1f,
    val mod: Int = 0,
    val repeat: Boolean = false,   // auto-repeat while held
    val h: Float = 0f,   // label text size in sp, 0 = default
)
