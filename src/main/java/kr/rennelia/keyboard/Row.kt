package kr.rennelia.keyboard

/**
 * h is the height of the whole row. A Key's own h is a separate value.
 */
data class Row(val keys: List<Key>, val h: Float)
