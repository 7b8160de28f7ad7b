/*
 * Stand-in for Fotoapparat's views (io.fotoapparat.view), which no registry serves. There is no
 * camera picture to draw, so the preview is a plain dark area and the focus view draws nothing.
 */
package io.fotoapparat.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout

class CameraView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    init {
        setBackgroundColor(Color.DKGRAY)
    }
}

class FocusView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
