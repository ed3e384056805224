// Stand-in for the Lantern library, which no reachable registry serves: drives the camera's torch
// and the screen brightness through the Android framework.
package github.nisrulz.lantern

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.provider.Settings

object Lantern {

    // A camera with a flash unit; without one, the torch calls do nothing.
    private var cameraId: String? = null

    fun init(activity: Activity) {
        val cameras = cameras(activity)
        cameraId = cameras.cameraIdList.firstOrNull { cameras.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true }
    }

    fun turnOnFlashlight(context: Context) = setTorch(context, true)

    fun turnOffFlashlight(context: Context) = setTorch(context, false)

    private fun setTorch(context: Context, on: Boolean) {
        cameraId?.let { cameras(context).setTorchMode(it, on) }
    }

    private fun cameras(context: Context) = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    fun setDisplayToFullBright(activity: Activity) {
        Settings.System.putInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
        Settings.System.putInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 255)
    }

    fun resetDisplayToAutoBright(activity: Activity) {
        Settings.System.putInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
    }

    fun requestSystemWritePermission(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.packageName)))
    }

    fun getInstance() = this
}
