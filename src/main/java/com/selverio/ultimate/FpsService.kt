/*
 * Measures the frame rate with a Choreographer callback that reposts itself every frame and shows
 * the result in a yellow overlay at the top left. The first callback is posted while
 * OverlayService.onCreate builds the view, and onDestroy unhooks it before the view is removed.
 */
package com.selverio.ultimate

import android.graphics.Color
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

/** Counts the frames drawn with Choreographer callbacks and shows them once a second at the top left corner. */
class FpsService : OverlayService("SelveRioFps", "FPS Counter", 104, "FPS Counter Active"), Choreographer.FrameCallback {
    private lateinit var tvFps: TextView
    private var frames = 0
    private var secondStartNanos = 0L

    override fun createOverlay(): View {
        tvFps = TextView(this)
        tvFps.setTextColor(Color.YELLOW)
        Choreographer.getInstance().postFrameCallback(this)
        return tvFps
    }

    override fun overlayParams() = params(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START)

    override fun doFrame(frameTimeNanos: Long) {
        // The first frame only opens the window. At 60 Hz, the frames at 16.7 ms through 1000 ms
        // count 60, which gives "FPS: 60".
        if (secondStartNanos == 0L) secondStartNanos = frameTimeNanos else frames++
        if (frameTimeNanos - secondStartNanos >= 1_000_000_000L) {
            tvFps.text = "FPS: $frames"
            frames = 0
            secondStartNanos = frameTimeNanos
        }
        Choreographer.getInstance().postFrameCallback(this)
    }

    override fun onDestroy() {
        Choreographer.getInstance().removeFrameCallback(this)
        super.onDestroy()
    }
}
