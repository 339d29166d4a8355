/*
 * Tells whether a possibly null view is of a matched type.
 */
package app.channel

import android.view.View

interface ViewMatcher {
    fun isViewOfType(view: View?): Boolean
}
