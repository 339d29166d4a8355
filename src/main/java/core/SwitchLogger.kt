/*
 * Writes audio switch debug messages to logcat only when enabled.
 */
package core

import android.util.Log

class SwitchLogger(val enabled: Boolean) {
    fun log(message: String) {
        if (enabled) {
            Log.d("AudioSwitch", message)
        }
    }
}
