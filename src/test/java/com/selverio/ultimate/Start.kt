/*
 * Prints the text of each visible TextView, indented, walking the view tree depth first. It starts
 * from the activity's decor view and then does the same for the newest dialog that is still
 * showing.
 */
package com.selverio.ultimate

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Launches MainActivity as Android does and prints what a person would see (README: the start command). It asserts nothing. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Same wait as MainActivityTest's launch: about half a second for the background update
        // check.
        repeat(50) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        println("Main screen:")
        print(activity.window.decorView)
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.let {
            println("On top:")
            print(it.window!!.decorView)
        }
    }

    private fun print(view: View) {
        // Returning here also skips a hidden view's children, so the GONE status line prints
        // nothing.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
