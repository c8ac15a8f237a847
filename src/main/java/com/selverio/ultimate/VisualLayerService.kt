/*
 * Covers the whole screen with a cyan tint at alpha 40 of 255, about 16% opacity, and lets touches
 * pass through to the app below.
 */
package com.selverio.ultimate

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.WindowManager

/** The HDR UPSCALE layer: a translucent tint over the whole screen. */
class VisualLayerService : OverlayService("SelveRioVisualLayer", "HDR Upscale", 102, "HDR Upscale Active") {
    override fun createOverlay(): View = View(this).apply { setBackgroundColor(Color.argb(40, 0, 229, 255)) }

    override fun overlayParams() = params(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, Gravity.CENTER)
}
