/*
 * Drives MainActivity under Robolectric and checks each button, the offline and ad dialogs, the
 * update prompt, and the overlay and boost services. Robolectric only records started and stopped
 * services, so the tests build each service from its recorded intent and run its lifecycle by
 * hand. Dialog counts read ShadowDialog's list of every dialog shown during the test, which keeps
 * dismissed ones too, so a count of 1 after two launches means the second launch showed none.
 */
package com.selverio.ultimate

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the update check's background fetch finish and its listener run.
        repeat(50) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        return activity
    }

    /**
     * Keeps only views added with the overlay window type, leaving out the activity's own window
     * and its dialogs.
     */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    private fun alerts(title: String) = ShadowDialog.getShownDialogs().filter { it is AlertDialog && shadowOf(it).title == title }

    /**
     * The idle runs whatever the click posted to the main looper before the caller checks the
     * dialogs.
     */
    private fun positive(dialog: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startShowsTheButtonsAndHidesTheStatus() {
        val activity = launch()
        val ids = listOf(R.id.btnGen, R.id.btnUpscale, R.id.btnCross, R.id.btnFps, R.id.btnBoost, R.id.btnNet, R.id.btnExit)
        assertEquals(listOf("ENABLE FRAME BOOST", "HDR UPSCALE", "ACTIVATE PRO CROSSHAIR", "SHOW FPS", "AUTO BOOST", "STABILIZE NET", "SHUT DOWN & EXIT"),
            ids.map { activity.findViewById<Button>(it).text.toString() })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvStatus).visibility)
    }

    @Test
    fun offlineDialogRetriesUntilOnlineThenShowsTheAd() {
        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)
        // Saved so the test can go back online later.
        val network = connectivityManager.activeNetworkInfo
        shadowOf(connectivityManager).setActiveNetworkInfo(null)
        launch()
        val offline = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("No Internet Connection", shadowOf(offline).title)
        // Only alert dialogs have been shown so far, so the ad has not opened while offline.
        assertTrue(ShadowDialog.getShownDialogs().all { it is AlertDialog })
        positive(offline)
        val again = ShadowAlertDialog.getLatestAlertDialog()
        // Retrying while still offline shows a fresh dialog instead of keeping the old one.
        assertNotSame(offline, again)
        assertTrue(again.isShowing)
        shadowOf(connectivityManager).setActiveNetworkInfo(network)
        positive(again)
        assertFalse(again.isShowing)
        // Once back online, the retry closes the alert, and the ad dialog, found by its WebView,
        // is on top.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.webViewAd) != null)
    }

    @Test
    fun aNetworkWithoutWifiCellularOrEthernetCountsAsOffline() {
        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)
        val bluetooth = ShadowNetworkCapabilities.newInstance()
        shadowOf(bluetooth).addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        // The active network stays, but its only transport is Bluetooth.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, bluetooth)
        launch()
        assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun adCountsDownThenContinueShowsTheNoteOncePerInstall() {
        // The second launch runs in the same test, so the note's count staying at 1 proves it is
        // not shown again.
        repeat(2) {
            launch()
            val ad = ShadowDialog.getLatestDialog()
            assertEquals("https://www.effectivegatecpm.com/YOUR_AD_ZONE_ID?key=YOUR_AD_KEY", shadowOf(ad.findViewById<WebView>(R.id.webViewAd)).lastLoadedUrl)
            val btnContinue = ad.findViewById<Button>(R.id.btnContinueAd)
            assertFalse(btnContinue.isEnabled)
            assertTrue(btnContinue.text.matches(Regex("Please Wait \\d+\\.\\.\\.")))
            // Fifteen seconds of looper time lets the countdown run out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
            assertEquals("CONTINUE", btnContinue.text)
            btnContinue.performClick()
            assertFalse(ad.isShowing)
            assertEquals(1, alerts("⚠️ Important Note").size)
        }
    }

    @Test
    fun overlayFeaturesNeedThePermissionThenToggleTheirLayer() {
        // Frame callbacks then run only as the clock moves, including FpsService's callback, which
        // reposts itself every frame.
        ShadowChoreographer.setPaused(true)
        val activity = launch()
        val features = listOf(Triple(R.id.btnUpscale, VisualLayerService::class.java, "HDR UPSCALER"),
            Triple(R.id.btnCross, CrosshairService::class.java, "CROSSHAIR"), Triple(R.id.btnFps, FpsService::class.java, "FPS"))
        for ((id, service, name) in features) {
            val btn = activity.findViewById<Button>(id)
            val label = btn.text.toString()
            // Without the permission, the click must send the user to the overlay settings and
            // start no service.
            ShadowSettings.setCanDrawOverlays(false)
            btn.performClick()
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
            assertNull(shadowOf(app).nextStartedService)
            ShadowSettings.setCanDrawOverlays(true)
            btn.performClick()
            assertEquals("$name: ON", btn.text)
            val started = shadowOf(app).nextStartedService
            assertEquals(service.name, started.component!!.className)
            // Robolectric only records the start, so the service is created from that intent and
            // run here, and its onCreate adds the overlay.
            val controller = Robolectric.buildService(service, started).create().startCommand(0, 1)
            assertEquals(1, overlays().size)
            // The second click only asks for a stop. The view leaves the window list when destroy
            // runs onDestroy.
            btn.performClick()
            assertEquals(service.name, shadowOf(app).nextStoppedService.component!!.className)
            controller.destroy()
            assertEquals(0, overlays().size)
            assertEquals(label, btn.text)
        }
    }

    @Test
    fun fpsCounterShowsTheFramesOfTheLastSecond() {
        // Frames then come one at a time as the clock passes, not all at once.
        ShadowChoreographer.setPaused(true)
        // Only onCreate is needed, since both the overlay and the first frame callback come from
        // it.
        Robolectric.buildService(FpsService::class.java).create()
        // Seventy steps of 16 ms make 1120 ms, which is past the one-second window, so at least
        // one count has been written. The regex rejects a count of zero.
        repeat(70) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        assertTrue((overlays().single() as TextView).text.matches(Regex("FPS: [1-9]\\d*")))
    }

    @Test
    fun frameBoostHoldsAWakeLockUntilStopped() {
        val btn = launch().findViewById<Button>(R.id.btnGen)
        btn.performClick()
        assertEquals("FRAME BOOST: ON", btn.text)
        val controller = Robolectric.buildService(OptimizationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertEquals(101, shadowOf(controller.get()).lastForegroundNotificationId)
        // Robolectric runs the service on the test thread, so this thread's priority shows what
        // the service set.
        assertEquals(Process.THREAD_PRIORITY_DISPLAY, Process.getThreadPriority(Process.myTid()))
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        btn.performClick()
        assertEquals(OptimizationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        controller.destroy()
        // Destroying the service must release the lock taken at start.
        assertFalse(wakeLock.isHeld)
        assertEquals("ENABLE FRAME BOOST", btn.text)
    }

    @Test
    fun autoBoostKillsTheOtherProcessesOnly() {
        val activity = launch()
        val activityManager = app.getSystemService(ActivityManager::class.java)
        // The app's own package comes last, so if it were killed it would overwrite the single
        // package the shadow records.
        shadowOf(activityManager).setProcesses(listOf("com.example.game", app.packageName).map {
            ActivityManager.RunningAppProcessInfo().apply { processName = it }
        })
        activity.findViewById<Button>(R.id.btnBoost).performClick()
        assertEquals("com.example.game", shadowOf(activityManager).backgroundPackage)
        assertEquals("RAM CLEARED", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun stabilizeNetShowsItsToast() {
        launch().findViewById<Button>(R.id.btnNet).performClick()
        assertEquals("Network Stabilized", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun exitStopsAllFourServicesAndFinishes() {
        val activity = launch()
        activity.findViewById<Button>(R.id.btnExit).performClick()
        assertEquals(listOf(OptimizationService::class.java, VisualLayerService::class.java, CrosshairService::class.java, FpsService::class.java).map { it.name },
            generateSequence { shadowOf(app).nextStoppedService }.map { it.component!!.className }.toList())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun updateDialogShowsOnlyForAServedVersionAboveFour() {
        val config = File.createTempFile("remote-config", ".json")
        // Points the remote config at the temporary JSON file, for this test only.
        System.setProperty("remoteconfig.url", config.toURI().toString())
        try {
            config.writeText("""{"latest_version_code": 5, "update_url": "https://updates.example/new"}""")
            launch()
            // A served version of 5 brings up the update dialog.
            assertEquals(1, alerts("UPDATE REQUIRED").size)
            // A new fetch needs the minimum fetch interval to pass.
            config.writeText("""{"latest_version_code": 4}""")
            // Advances SystemClock, which times the fetch interval, by two hours.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2))
            launch()
            // The count is still one, so version 4 brings no new update dialog.
            assertEquals(1, alerts("UPDATE REQUIRED").size)
        } finally {
            // Cleared so that the property and the file do not outlive this test.
            System.clearProperty("remoteconfig.url")
            config.delete()
        }
    }
}
