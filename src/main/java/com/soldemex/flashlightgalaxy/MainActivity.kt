/*
 * Runs a flashlight screen with a torch toggle, a dial that sets a blink rate, a full-brightness
 * screen mode, and rate and share buttons. The camera permission is checked before every flash
 * action, and Lantern is initialized only after that permission is granted, either in onCreate or
 * when the permission result arrives. Blinking runs as a Runnable on the shared handler that posts
 * itself again on every run, so the dial, blink and onDestroy coordinate through ranBefore,
 * blinker, runner and the handler queue. Screen mode needs the write-settings permission on M and
 * above, and it hides the dial while active.
 */
package com.soldemex.flashlightgalaxy

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.sdsmdg.harjot.crollerTest.Croller

import github.nisrulz.lantern.Lantern

import hotchemi.android.rate.AppRate

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_main.*

import rebus.permissionutils.AskAgainCallback
import rebus.permissionutils.FullCallback
import rebus.permissionutils.PermissionEnum
import rebus.permissionutils.PermissionManager

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Lantern is initialized here when the camera permission is already granted. The listeners
        // below check the permission again on every event because the user may deny it here.
        checkRunTimePermission();
        setUpAppRate();

        torch.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // isFlashon is set here and reset by the dial; the blink loop keeps its own
                    // on/off state in blinker instead.
                    if (isFlashon == false) {
                        Lantern.getInstance().turnOnFlashlight(applicationContext)
                        isFlashon = true
                        torch.setBackgroundResource(R.drawable.ring_light)
                        torch.setColorFilter(ContextCompat.getColor(this@MainActivity,R.color.colorAccent))
                    } else {
                        Lantern.getInstance().turnOffFlashlight(applicationContext)
                        isFlashon = false
                        torch.setBackgroundResource(R.drawable.ring)
                        torch.setColorFilter(ContextCompat.getColor(this@MainActivity,android.R.color.darker_gray))
                    }
                }else{
                    AskPermission()
                }
            }
        })

        screen.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                settingPermission()
            }
        })

        rate.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                AppRate.with(applicationContext).showRateDialog(this@MainActivity);
            }
        })

        share.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Download the Best Galaxy S8 Flashlight for your device: https://play.google.com/store/apps/details?id=" + packageName)
                sendIntent.type = "text/plain"
                startActivity(sendIntent)

            }
        })

        croller.setOnProgressChangedListener(object : Croller.onProgressChangedListener{
            override fun onProgressChanged(progress: Int) {
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // Progress 1 stops blinking by turning the flash off and clearing the queue,
                    // but only once blink() has run at least once.
                    if(progress == 1){
                        if(ranBefore == true) {
                            Lantern.getInstance().turnOffFlashlight(applicationContext)
                            handler.removeCallbacksAndMessages(null)
                            handler.removeCallbacksAndMessages(runner)
                        }
                    }else {

                        // Larger progress blinks faster, for example progress 3 gives 1000 - 300 =
                        // 700 ms per on or off phase. Before the loop starts, the torch is
                        // switched off and its ring and tint are reset.
                        val halfPeriod = 1000 - progress * 100
                        Lantern.getInstance().turnOffFlashlight(applicationContext)
                        isFlashon = false
                        torch.setBackgroundResource(R.drawable.ring)
                        torch.setColorFilter(ContextCompat.getColor(this@MainActivity,android.R.color.darker_gray))
                        // Dropping every pending callback ends the current loop, so a new blink()
                        // call never runs alongside an older one.
                        handler.removeCallbacksAndMessages(null)
                        handler.removeCallbacksAndMessages(runner)
                        blink(halfPeriod)
                    }
                }else{
                    AskPermission()
                }

            }
        })
    }

    /**
     * AppRate counts launches, and the dialog becomes eligible after 3 launches with no
     * install-day wait, with a reminder interval of 2 and a later button.
     */
    fun setUpAppRate(){
        AppRate.with(applicationContext)
                .setInstallDays(0)
                .setLaunchTimes(3)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .monitor();

        AppRate.showRateDialogIfMeetsConditions(this) // Shows the rate dialog
    }


    /**
     * ranBefore is set by the first blink() call and is never cleared. The dial and onDestroy use
     * it to decide whether to switch the flash off.
     */
    var ranBefore : Boolean = false
    /**
     * blinker holds whether the last loop run turned the flash on, and each run flips it.
     */
    var blinker : Boolean = false
    var BlinkMode : Boolean = false
    /**
     * Starts a loop that flips the flash every halfPeriod ms. The first flip happens after one delay,
     * not at once. The runnable re-posts itself on every run, so it keeps going until the
     * handler's callbacks are removed.
     */
    fun blink(halfPeriod : Int){
        ranBefore = true
        handler.postDelayed(object : Runnable{
            override fun run() {
                // The running Runnable is stored so the dial can pass it to
                // removeCallbacksAndMessages.
                runner = this
                if(blinker == false){
                    Lantern.getInstance().turnOnFlashlight(applicationContext)
                    blinker = true
                    handler.postDelayed(this,halfPeriod.toLong())
                }else{
                    Lantern.getInstance().turnOffFlashlight(applicationContext)
                    blinker = false
                    handler.postDelayed(this,halfPeriod.toLong())
                }
            }
        },halfPeriod.toLong())
    }

    /**
     * runner stays null until the blink loop runs for the first time.
     */
    var runner : Runnable? = null

    var isFlashon : Boolean = false

    val CODE_WRITE_SETTINGS_PERMISSION  = 101

    /**
     * Asks the user to grant system write access; the positive button hands off to Lantern's
     * request. The dialog cannot be cancelled, and the negative button only closes it, which
     * leaves screen mode unavailable.
     */
    fun writeDialog(){
        AlertDialog.Builder(this@MainActivity)
                .setTitle(R.string.writeTitle)
                .setMessage(R.string.writeMessage)
                .setPositiveButton(R.string.writePositive, object :DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        Lantern.getInstance().requestSystemWritePermission(this@MainActivity)
                    }
                })
                .setNegativeButton(R.string.permissionNegative, object :DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {

                    }
                })
                .setCancelable(false)
        .show()
    }

    /**
     * screenOn tracks the full-brightness mode that settingPermission toggles.
     */
    var screenOn : Boolean = false;

    var handler = Handler()

    // Stops the blink loop, which re-posts itself.
    override fun onDestroy() {
        // The flash is switched off only if blinking was ever started. Clearing the handler
        // afterwards stops the loop from posting again once the activity is gone.
        if(ranBefore == true) {
            Lantern.getInstance().turnOffFlashlight(applicationContext)
        }
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun settingPermission(){
        // Below M this method does nothing, so the screen button has no effect there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Check if we have write permission
        val permission = Settings.System.canWrite(applicationContext)

        if (permission == false) {
            writeDialog()
        } else {
            // Entering screen mode sets full brightness, gives the background white and hides the
            // dial. Leaving it restores auto brightness and the primary color and shows the dial
            // again.
            if(screenOn) {
                Lantern.getInstance().resetDisplayToAutoBright(this)
                screen.setIconEnabled(false)
                constatine.setBackgroundColor(ContextCompat.getColor(this@MainActivity,R.color.colorPrimary))
                screenOn = false
                croller.visibility = View.VISIBLE
            }else{
                Lantern.getInstance().setDisplayToFullBright(this)
                constatine.setBackgroundColor(ContextCompat.getColor(this@MainActivity,android.R.color.white))
                screenOn = true
                screen.setIconEnabled(true)
                croller.visibility = View.GONE
            }
            }
        }
    }

    /**
     * Requests the camera permission through PermissionManager. When the system asks to ask again,
     * showDialog explains the reason and can call this method again. The result callback is empty
     * because Lantern is initialized in onRequestPermissionsResult instead.
     */
    fun AskPermission(){

        PermissionManager.Builder()
                .permission(PermissionEnum.CAMERA)
                .askAgain(true)
                .askAgainCallback(object : AskAgainCallback{
                    override fun showRequestPermission(userResponse: AskAgainCallback.UserResponse?) {
                        showDialog()
                    }
                })
                .callback(object : FullCallback{
                    override fun result(permissionsGranted: ArrayList<PermissionEnum>?, permissionsDenied: ArrayList<PermissionEnum>?, permissionsDeniedForever: ArrayList<PermissionEnum>?, permissionsAsked: ArrayList<PermissionEnum>?) {

                    }
                })
                .ask(this@MainActivity);
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The result is forwarded so PermissionManager can fire its callbacks. After that, Lantern
        // is initialized if the camera permission is now granted.
        PermissionManager.handleResult(this@MainActivity, requestCode, permissions, grantResults)

        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Lantern.getInstance().init(this@MainActivity)
        }
    }

    /**
     * Shows the camera-permission rationale. The positive button re-requests the permission, while
     * the negative button leaves it denied, and the torch and dial then ask again on their next
     * use.
     */
    fun showDialog(){
        AlertDialog.Builder(this@MainActivity)
                .setTitle(R.string.permissionTitle)
                .setMessage(R.string.permissionMessage)
                .setPositiveButton(R.string.permissionPositive,object :DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        AskPermission()
                    }
                })
                .setNegativeButton(R.string.permissionNegative,object :DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {

                    }
                })
                .setCancelable(false)
                .show()
    }

    /**
     * Called once from onCreate, before any listener is set.
     */
    private fun checkRunTimePermission() {
        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Lantern.getInstance().init(this@MainActivity)
        }else{
            AskPermission()
        }
    }

}
