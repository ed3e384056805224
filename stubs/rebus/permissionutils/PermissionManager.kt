// Stand-in for the permission-utils library (PermissionManager, PermissionEnum, AskAgainCallback,
// FullCallback), which no reachable registry serves: asks through the framework's runtime permissions.
package rebus.permissionutils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat

enum class PermissionEnum(val permission: String) {
    CAMERA(Manifest.permission.CAMERA)
}

interface AskAgainCallback {
    fun showRequestPermission(userResponse: UserResponse?)

    // The app answers by asking again itself, so no member of this is called.
    interface UserResponse
}

interface FullCallback {
    fun result(permissionsGranted: ArrayList<PermissionEnum>?, permissionsDenied: ArrayList<PermissionEnum>?, permissionsDeniedForever: ArrayList<PermissionEnum>?, permissionsAsked: ArrayList<PermissionEnum>?)
}

class PermissionManager {

    class Builder {
        private val permissions = ArrayList<PermissionEnum>()
        private var askAgain = false
        private var askAgainCallback: AskAgainCallback? = null
        private var callback: FullCallback? = null

        fun permission(vararg permissions: PermissionEnum) = apply { this.permissions += permissions }

        fun askAgain(askAgain: Boolean) = apply { this.askAgain = askAgain }

        fun askAgainCallback(askAgainCallback: AskAgainCallback) = apply { this.askAgainCallback = askAgainCallback }

        fun callback(callback: FullCallback) = apply { this.callback = callback }

        fun ask(activity: Activity) {
            pending = this
            ActivityCompat.requestPermissions(activity, permissions.map { it.permission }.toTypedArray(), REQUEST_CODE)
        }

        internal fun handle(activity: Activity, names: Array<out String>, grantResults: IntArray) {
            val asked = ArrayList(names.map { name -> PermissionEnum.values().first { it.permission == name } })
            val granted = ArrayList(asked.filterIndexed { i, _ -> grantResults[i] == PackageManager.PERMISSION_GRANTED })
            val denied = ArrayList(asked - granted)
            val deniedForever = ArrayList(denied.filter { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it.permission) })
            val askAgainCallback = askAgainCallback
            if (askAgain && askAgainCallback != null && denied.size > deniedForever.size) {
                // The stub passes null here, whereas the library hands over a UserResponse whose
                // result call decides whether to ask again.
                askAgainCallback.showRequestPermission(null)
            } else {
                callback?.result(granted, denied, deniedForever, asked)
            }
        }
    }

    companion object {
        private const val REQUEST_CODE = 42
        private var pending: Builder? = null

        fun handleResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            if (requestCode == REQUEST_CODE) pending?.handle(activity, permissions, grantResults)
        }
    }
}
