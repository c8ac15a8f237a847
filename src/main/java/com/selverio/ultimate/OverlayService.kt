/*
 * Runs one overlay window per service. onCreate asks the subclass for its view and layout and adds
 * them to the WindowManager, onStartCommand puts the service in the foreground with a
 * minimum-importance notification, and onDestroy removes the view again. Subclasses pass in their
 * channel, notification id and title, and build their layout through params.
 */
package com.selverio.ultimate

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.View
import android.view.WindowManager
import androidx.core.app.NotificationCompat

/**
 * A foreground service that shows one overlay view above other apps. The view neither takes focus
 * nor touches, so the game below keeps its input.
 */
abstract class OverlayService(
    private val channelId: String,
    private val channelName: String,
    private val notificationId: Int,
    private val title: String
) : Service() {
    private lateinit var overlay: View

    abstract fun createOverlay(): View
    abstract fun overlayParams(): WindowManager.LayoutParams

    /**
     * TYPE_APPLICATION_OVERLAY windows need the draw-over-other-apps permission. TRANSLUCENT keeps
     * the alpha of a view's colours, so the app below shows through.
     */
    protected fun params(width: Int, height: Int, gravity: Int): WindowManager.LayoutParams {
        val params = WindowManager.LayoutParams(width, height,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT)
        params.gravity = gravity
        return params
    }

    override fun onCreate() {
        super.onCreate()
        // The view is kept in overlay because onDestroy must pass this same instance to
        // removeView.
        overlay = createOverlay()
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(overlay, overlayParams())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val notification: Notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle(title)
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
        startForeground(notificationId, notification)
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() {
        super.onDestroy()
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(overlay)
        stopForeground(true)
    }
}
