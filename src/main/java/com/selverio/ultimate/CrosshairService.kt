/*
 * Shows a large green plus sign in a wrap-sized overlay window centred on the screen, posting
 * notification 103 on its own channel through OverlayService.
 */
package com.selverio.ultimate

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

/** A bright crosshair fixed at the centre of the screen. */
class CrosshairService : OverlayService("SelveRioCrosshair", "Crosshair", 103, "Pro Crosshair Active") {
    override fun createOverlay(): View = TextView(this).apply {
        text = "+"
        textSize = 40f
        setTextColor(Color.GREEN)
    }

    override fun overlayParams() = params(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
}
