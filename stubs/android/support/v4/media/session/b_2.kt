// Stand-in for the support library's permission helpers (the permission check and the permission
// request), each done with the platform's own call.
package android.support.v4.media.session

import android.app.Activity
import android.content.Context

object b_2 {
    fun l(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    fun R(activity: Activity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
