/*
 * Robolectric tests that drive MainActivity through its views and check the effects on shadowed
 * framework services: the camera torch mode, system settings, started intents, dialogs and
 * permission requests. Each test calls start, which registers a flash-capable camera, optionally
 * grants CAMERA and then launches the activity through its full lifecycle. Small helpers read back
 * the torch state, the last permission request and the newest dialog. Timed behaviour, such as
 * blinking and dialog click handlers, happens only when runFor advances the main looper, so each
 * assertion must come after the runFor that makes its moment due.
 */
package com.soldemex.flashlightgalaxy

import android.Manifest.permission.CAMERA
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.*
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import hotchemi.android.rate.AppRate
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadowed CameraManager: start registers cameras in it and torchOn reads from it. The !!
     * fails every test at once if the service is missing.
     */
    private val cameras = app.getSystemService(CameraManager::class.java)!!

    @Before
    fun clearLaunchCount() {
        AppRate.with(app).clearSettingsParam() // AppRate's one instance outlives each test
    }

    /**
     * A camera reporting a flash unit is registered before launch so the app's torch code can find
     * it. With camera set to false the permission stays ungranted, and the activity asks for it on
     * start.
     */
    private fun start(camera: Boolean = true, cameraId: String = "0"): MainActivity {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameras).addCamera(cameraId, characteristics)
        if (camera) shadowOf(app).grantPermissions(CAMERA)
        return launch().get()
    }

    /**
     * setup runs create, start, postCreate, resume and visible, so views are attached and shown.
     * Each call builds a fresh activity, which the rate test counts as one more launch.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Reads the torch state that the shadow records for this id whenever setTorchMode is called on
     * it.
     */
    private fun torchOn(cameraId: String = "0") = shadowOf(cameras).getTorchMode(cameraId)

    private fun MainActivity.view(id: Int) = findViewById<View>(id)!!

    private fun requested(activity: MainActivity) = shadowOf(activity).lastRequestedPermission

    /**
     * Clicks the positive button (button1) of the newest dialog, then idles the looper so tasks
     * the click posted run. It returns the dialog's message so the caller can tell which
     * explanation was shown.
     */
    private fun acceptDialog(): String {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(android.R.id.button1)!!.performClick()
        runFor(0)
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    private fun touchDial(activity: MainActivity, x: Float, y: Float) {
        val dial = activity.view(R.id.croller)
        // x and y are fractions of the dial's size, so (0.95, 0.5) lands near the right edge and
        // (0.5, 0.05) near the top centre; one ACTION_DOWN is the whole gesture.
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, dial.width * x, dial.height * y, 0))
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due, which is
     * what fires the delayed blink steps.
     */
    private fun runFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun startShowsLayoutAndAsksForCamera() {
        val activity = start(camera = false)
        for (id in listOf(R.id.constatine, R.id.torch, R.id.screen, R.id.rate, R.id.share, R.id.croller)) {
            assertTrue(activity.view(id).isShown)
        }
        // Launching without the grant must have requested exactly the camera permission and
        // nothing else.
        assertArrayEquals(arrayOf(CAMERA), requested(activity).requestedPermissions)
    }

    @Test
    fun torchSwitchesFlash() {
        val torch = start().view(R.id.torch)
        torch.performClick()
        assertTrue(torchOn())
        // createdFromResId tells which drawable the background was built from: the lit ring while
        // the torch is on, the plain ring after it is switched off.
        assertEquals(R.drawable.ring_light, shadowOf(torch.background).createdFromResId)
        torch.performClick()
        assertFalse(torchOn())
        assertEquals(R.drawable.ring, shadowOf(torch.background).createdFromResId)
    }

    @Test
    fun screenTogglesFullBrightness() {
        val activity = start()
        val setting = { name: String -> Settings.System.getInt(app.contentResolver, name) }
        activity.view(R.id.screen).performClick()
        // 255 is the top of the SCREEN_BRIGHTNESS range. While bright, the root turns white and
        // the dial hides; the second click restores automatic mode and shows the dial again.
        assertEquals(255, setting(Settings.System.SCREEN_BRIGHTNESS))
        assertEquals(app.getColor(android.R.color.white), (activity.view(R.id.constatine).background as ColorDrawable).color)
        assertEquals(View.GONE, activity.view(R.id.croller).visibility)
        activity.view(R.id.screen).performClick()
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, setting(Settings.System.SCREEN_BRIGHTNESS_MODE))
        assertEquals(View.VISIBLE, activity.view(R.id.croller).visibility)
    }

    @Test
    fun screenWithoutWriteGrantOpensWriteSettings() {
        // Marking WRITE_SETTINGS as errored leaves the app without a write grant, so the screen
        // button must explain in a dialog, and accepting it opens the system page for this
        // package.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
        val activity = start()
        activity.view(R.id.screen).performClick()
        assertEquals(app.getString(R.string.writeMessage), acceptDialog())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.action)
        assertEquals("package:" + app.packageName, intent.dataString)
    }

    @Test
    fun dialBlinksFlashUntilSetToOne() {
        val activity = start()
        touchDial(activity, 0.95f, 0.5f) // 90 degrees: progress 3, 700 ms on, 700 ms off
        runFor(700)
        assertTrue(torchOn())
        // The flash is on after the first 700 ms step and off after the second.
        runFor(700)
        assertFalse(torchOn())
        runFor(700)
        touchDial(activity, 0.5f, 0.05f) // top: progress 1
        // A long wait after setting progress 1 must leave the flash off, so progress 1 ends the
        // blinking.
        runFor(3000)
        assertFalse(torchOn())
        // A second activity starts blinking and is destroyed mid-cycle; at 700 ms steps the flash
        // would be on again 2100 ms after the touch, so off here means blinking does not outlive a
        // destroyed activity.
        val closed = launch()
        touchDial(closed.get(), 0.95f, 0.5f)
        runFor(700)
        closed.destroy()
        runFor(1400)
        assertFalse(torchOn())
        // With the grant withdrawn, turning the dial must make a fresh camera permission request.
        shadowOf(app).denyPermissions(CAMERA)
        touchDial(activity, 0.95f, 0.5f)
        assertArrayEquals(arrayOf(CAMERA), requested(activity).requestedPermissions)
    }

    @Test
    fun rateDialogShowsOnClickAndOnThirdLaunch() {
        val title = app.getString(hotchemi.android.rate.R.string.rate_dialog_title)
        start().view(R.id.rate).performClick()
        assertEquals(title, shadowOf(ShadowDialog.getLatestDialog()).title)
        // Clearing the recorded dialogs lets each later launch be checked on its own: start was
        // the first launch, the second shows nothing, and the third shows the rate dialog.
        ShadowDialog.reset()
        launch()
        assertNull(ShadowDialog.getLatestDialog())
        launch()
        assertEquals(title, shadowOf(ShadowDialog.getLatestDialog()).title)
    }

    @Test
    fun shareSendsStoreLink() {
        val activity = start()
        activity.view(R.id.share).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("text/plain", intent.type)
        // Only the end of the text is checked: a store details link carrying this package's id.
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=" + app.packageName))
    }

    @Test
    fun cameraDenialExplainsAndAsksAgainUntilGranted() {
        // Only camera 1 is registered, so the final torch check shows the torch reaches a camera
        // with a flash even when its id is not 0.
        val activity = start(camera = false, cameraId = "1")
        val request = requested(activity)
        // Feeds a result back through the activity using the request code of the request it
        // actually made.
        val answer = { result: Int -> activity.onRequestPermissionsResult(request.requestCode, arrayOf(CAMERA), intArrayOf(result)) }
        answer(PackageManager.PERMISSION_DENIED) // denied forever: no rationale, no dialog
        assertNull(ShadowDialog.getLatestDialog())
        // Once the rationale flag is set, a denial no longer counts as permanent, so the app
        // explains in a dialog and then issues a new request.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        answer(PackageManager.PERMISSION_DENIED)
        assertEquals(app.getString(R.string.permissionMessage), acceptDialog())
        assertNotSame(request, requested(activity))
        shadowOf(app).grantPermissions(CAMERA)
        answer(PackageManager.PERMISSION_GRANTED)
        activity.view(R.id.torch).performClick()
        assertTrue(torchOn("1"))
    }
}
