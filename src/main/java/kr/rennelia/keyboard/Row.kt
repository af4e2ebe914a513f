package kr.rennelia.keyboard

/**
 * h is the height of the whole row. A Key's own size is its label's text size.
 */
data class Row(val keys: List<Key>, val h: Float)
