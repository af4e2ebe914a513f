/*
 * Holds a volatile again flag and a check method with an empty body.
 */
package kr.rennelia.keyboard

import android.app.Activity

object Update {
    @Volatile
    var again = false
    fun check(a: Activity) {}
}
