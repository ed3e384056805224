// Stand-in for the Croller dial, which no reachable registry serves: a round dial turned by touch,
// whose progress (1 to 9) follows the touch's angle clockwise from the top.
package com.sdsmdg.harjot.crollerTest

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class Croller(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface onProgressChangedListener {
        fun onProgressChanged(progress: Int)
    }

    private var listener: onProgressChangedListener? = null
    private var progress = 1

    fun setOnProgressChangedListener(listener: onProgressChangedListener) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val angle = Math.toDegrees(Math.atan2(event.x - width / 2.0, height / 2.0 - event.y))
        val touched = 1 + ((angle + 360) % 360 / 40).toInt() // nine steps of 40 degrees
        if (touched != progress) {
            progress = touched
            listener?.onProgressChanged(progress)
        }
        return true
    }
}
