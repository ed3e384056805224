// Stand-in for the switch-icon view library, which no reachable registry serves: an icon shown at
// full strength when enabled and dimmed when disabled.
package com.github.zagum.switchicon

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class SwitchIconView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    init {
        setIconEnabled(false)
    }

    fun setIconEnabled(enabled: Boolean) {
        imageAlpha = if (enabled) 255 else 80
    }
}
