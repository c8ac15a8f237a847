/*
 * Runs as a sticky foreground service that, on each start command, posts a minimal-priority
 * notification and then takes a fresh one-hour partial wake lock. It also raises the calling
 * thread's priority, asks the system to kill other apps' background processes, and starts a thread
 * that does periodic arithmetic. The wakeLock field and the isBoosting flag are shared by the
 * start path, that thread and onDestroy. onDestroy clears the flag and releases the lock, which
 * ends the loop.
 */
package com.selverio.ultimate

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.os.Process
import androidx.core.app.NotificationCompat

class OptimizationService : Service() {
    private val CHANNEL_ID = "SelveRioOptimization"
    private var wakeLock: PowerManager.WakeLock? = null
    private var isBoosting = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel must exist before the notification that uses CHANNEL_ID is posted; creating
        // a channel whose ID already exists only updates it.
        createNotificationChannel()
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Frame Force")
            .setContentText("Full Boost Active: CPU & RAM")
            .setSmallIcon(android.R.drawable.ic_menu_add)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
        // startForeground needs a nonzero notification ID.
        startForeground(101, notification)
        
        startEngine()
        return START_STICKY 
    }

    private fun startEngine() {
        // 1. Force & Maintain CPU State (Keep CPU Awake)
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Releasing the previous lock keeps repeated start commands from stacking holds, and the
        // earlier loop thread then exits.
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SelveRio:Core")
        wakeLock?.acquire(60 * 60 * 1000L) // Hold for 1 hour

        // 2. Thread priority of the calling thread
        Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY)
        
        // 3. Free RAM as much as possible (Background App Clearing)
        clearRam()

        startCpuFrequencyKeeper()
    }

    private fun clearRam() {
        try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // A null list means there is nothing to clear.
            val runningApps = am.runningAppProcesses ?: return
            for (process in runningApps) {
                // Only this package and foreground-importance processes are skipped, so visible
                // and service processes are still passed to the kill call.
                if (process.processName != packageName && process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    try {
                        am.killBackgroundProcesses(process.processName)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startCpuFrequencyKeeper() {
        isBoosting = true
        // Capturing the lock ties the thread to the lock it started with, not to a later
        // replacement.
        val lock = wakeLock
        Thread {
            // Exits once onDestroy clears isBoosting or the wake lock it started with stops being
            // held, including when its one-hour timeout expires or a new start replaces it.
            while (isBoosting && lock?.isHeld == true) {
                try {
                    // Programmatically nudge CPU activity
                    for(i in 0 until 10000) {
                        Math.sqrt(i.toDouble())
                    }
                    // Each pass does 10000 square roots and then sleeps for 2 seconds.
                    Thread.sleep(2000) 
                } catch (e: InterruptedException) {
                    break
                }
            }
        }.start()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(CHANNEL_ID, "Frame Boost", NotificationManager.IMPORTANCE_MIN)
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() {
        super.onDestroy()
        isBoosting = false
        // Passing true also removes the notification.
        stopForeground(true)
        try {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (e: Exception) {}
    }
}
