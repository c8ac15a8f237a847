/*
 * Runs a single-screen panel that gates use behind a connectivity check and a timed full-screen
 * web ad, then lets the user start or stop four feature services from toggle buttons. On launch,
 * onCreate checks connectivity, shows either a blocking retry dialog or the ad, and asks remote
 * config whether to force an update. After the ad, the first Continue tap of the install also
 * shows a one-time instructions note. The four feature flags and the button labels are kept in
 * step by toggleFeature through per-button setter lambdas, and the exit button stops every service
 * and resets the flags.
 */
package com.selverio.ultimate

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import java.net.InetAddress

class MainActivity : AppCompatActivity() {

    /**
     * These four flags are the activity's own record of which feature service it started; nothing
     * here saves them, so a new instance starts with all four false and shows the off labels.
     */
    var isGenOn = false
    var isUpscaleOn = false
    var isCrossOn = false
    var isFpsOn = false
    private var isSdkUser = true 
    /**
     * Keeps the ad to at most once per activity instance; both onCreate and the retry button check
     * and set it.
     */
    private var adShownThisSession = false 

    private lateinit var prefs: SharedPreferences
    private lateinit var tvStatus: TextView
    private lateinit var btnGen: Button
    private lateinit var btnUpscale: Button
    private lateinit var btnCross: Button
    private lateinit var btnFps: Button
    private lateinit var btnBoost: Button
    private lateinit var btnNet: Button
    private lateinit var btnExit: Button
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Holds only the is_note_shown flag used after the ad dialog.
        prefs = getSharedPreferences("SelveRioPrefs", Context.MODE_PRIVATE)

        // When offline, the non-cancelable dialog blocks the screen, and only its RETRY path can
        // go on to show the ad.
        if (!checkInternetConnection()) {
            showNoInternetDialog()
        } else {
            if (!adShownThisSession) {
                showAdDialog()
                adShownThisSession = true
            }
        }
        
        // Runs whatever the connectivity result; its answer arrives asynchronously and may open
        // the update dialog over the others.
        checkForUpdates()
        
        // These lateinit views must be bound before updateLockUI or any click listener reads them.
        tvStatus = findViewById(R.id.tvStatus)
        btnGen = findViewById(R.id.btnGen)
        btnUpscale = findViewById(R.id.btnUpscale)
        btnCross = findViewById(R.id.btnCross)
        btnFps = findViewById(R.id.btnFps)
        btnBoost = findViewById(R.id.btnBoost)
        btnNet = findViewById(R.id.btnNet)
        btnExit = findViewById(R.id.btnExit)

        // All four services are stopped whatever the flags say; stopping a service that is not
        // running just does nothing.
        btnExit.setOnClickListener {
            stopService(Intent(this, OptimizationService::class.java))
            stopService(Intent(this, VisualLayerService::class.java))
            stopService(Intent(this, CrosshairService::class.java))
            stopService(Intent(this, FpsService::class.java))
            isGenOn = false
            isUpscaleOn = false
            isCrossOn = false
            isFpsOn = false
            finishAffinity() 
        }

        btnBoost.setOnClickListener {
            // runningAppProcesses can return null, hence the safe call; the app's own process is
            // skipped so it is not killed.
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningApps = am.runningAppProcesses
            runningApps?.forEach {
                if (it.processName != packageName) { am.killBackgroundProcesses(it.processName) }
            }
            Toast.makeText(this, "RAM CLEARED", Toast.LENGTH_SHORT).show()
        }

        btnNet.setOnClickListener {
            // isReachable blocks for up to 2000 ms, so it runs off the main thread; its result and
            // any exception are discarded, and the toast does not wait for it.
            Thread {
                try { InetAddress.getByName(System.getProperty("net.probe.host", "8.8.8.8")).isReachable(2000) } catch (e: Exception) {}
            }.start()
            Toast.makeText(this, "Network Stabilized", Toast.LENGTH_SHORT).show()
        }

        // Each lambda passes the current flag by value plus a setter so toggleFeature can write
        // the new state back to the right field.
        btnUpscale.setOnClickListener { toggleFeature(btnUpscale, VisualLayerService::class.java, "HDR UPSCALER", isUpscaleOn) { isUpscaleOn = it } }
        btnFps.setOnClickListener { toggleFeature(btnFps, FpsService::class.java, "FPS", isFpsOn) { isFpsOn = it } } 
        btnGen.setOnClickListener { toggleFeature(btnGen, OptimizationService::class.java, "FRAME BOOST", isGenOn) { isGenOn = it } }
        btnCross.setOnClickListener { toggleFeature(btnCross, CrosshairService::class.java, "CROSSHAIR", isCrossOn) { isCrossOn = it } }

        // With all flags false on creation, this sets every idle label.
        updateLockUI()
    }

    /**
     * Returns true only when an active network has a Wi-Fi, cellular or Ethernet transport; no
     * active network or null capabilities gives false.
     */
    private fun checkInternetConnection(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val actNw = connectivityManager.getNetworkCapabilities(network) ?: return false
        return actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun showNoInternetDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("No Internet Connection")
        builder.setMessage("SelveRio requires an internet connection to work. Please connect to Wi-Fi or Mobile Data.")
        builder.setCancelable(false)
        // An AlertDialog button closes its dialog on click, so a failed retry builds a fresh
        // dialog to keep the user blocked.
        builder.setPositiveButton("RETRY") { dialog, _ ->
            if (checkInternetConnection()) {
                dialog.dismiss()
                if (!adShownThisSession) {
                    showAdDialog()
                    adShownThisSession = true
                }
            } else {
                showNoInternetDialog()
            }
        }
        val alert = builder.create()
        alert.show()
        // getButton returns the button only after show(), so the color is set afterwards.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)
    }

    private fun showAdDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_ad)
        // Full screen and non-cancelable, so the Continue button is the only way out.
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialog.window?.setBackgroundDrawableResource(android.R.color.black)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        val webView = dialog.findViewById<WebView>(R.id.webViewAd)
        val btnContinue = dialog.findViewById<Button>(R.id.btnContinueAd)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.setSupportZoom(false)
        webView.settings.userAgentString = System.getProperty("http.agent")
        // A plain WebViewClient keeps link taps inside this WebView instead of opening a browser.
        webView.webViewClient = WebViewClient()

        webView.loadUrl("https://www.effectivegatecpm.com/YOUR_AD_ZONE_ID?key=YOUR_AD_KEY")

        // The continue button only becomes usable after a 15 second countdown
        object : CountDownTimer(15000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 9,600 ms remaining shows 9.
                val seconds = millisUntilFinished / 1000
                btnContinue.text = "Please Wait $seconds..."
            }
            override fun onFinish() {
                btnContinue.text = "CONTINUE"
                btnContinue.isEnabled = true
                btnContinue.setBackgroundColor(Color.parseColor("#00E5FF"))
            }
        }.start()

        btnContinue.setOnClickListener {
            dialog.dismiss()
            // The flag is written after the dialog is opened, so the note appears on the first
            // Continue tap only until app data is cleared.
            if (!prefs.getBoolean("is_note_shown", false)) {
                showInstructionsDialog()
                prefs.edit().putBoolean("is_note_shown", true).apply()
            }
        }
        
        dialog.show()
    }

    private fun showInstructionsDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("⚠️ Important Note")
        builder.setMessage("Please, after enabling the features and locking the crosshair, press the Square or Home Button to return/open your game.\n\nWhen you want to close the app, press the SHUT DOWN & EXIT Button.")
        builder.setCancelable(false)
        builder.setPositiveButton("OK, UNDERSTOOD") { dialog, _ ->
            dialog.dismiss()
        }
        val alert = builder.create()
        alert.show()
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#00E5FF"))
    }

    private fun updateLockUI() {
        // Called from onCreate on the main thread, so the block runs at once.
        runOnUiThread {
            tvStatus.visibility = View.GONE
            
            btnBoost.text = "AUTO BOOST"
            btnNet.text = "STABILIZE NET"
            
            // Labels are reset only for features the flags mark as off, so an ON label is not
            // overwritten.
            if (!isUpscaleOn) btnUpscale.text = "HDR UPSCALE"
            if (!isFpsOn) btnFps.text = "SHOW FPS"
            if (!isGenOn) btnGen.text = "ENABLE FRAME BOOST"
            if (!isCrossOn) btnCross.text = "ACTIVATE PRO CROSSHAIR"
        }
    }

    private fun toggleFeature(btn: Button, service: Class<*>, name: String, isOn: Boolean, updateState: (Boolean) -> Unit) {
        if (!isOn) {
            // Only these three names need the overlay permission; FRAME BOOST skips the check.
            if (name == "CROSSHAIR" || name == "FPS" || name == "HDR UPSCALER") {
                if (!Settings.canDrawOverlays(this)) {
                    // Opens the settings screen and returns without touching state, so the user
                    // must tap again after granting.
                    startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
                    return
                }
            }
            // A service started this way has to call startForeground shortly after starting, or
            // the platform stops the app.
            startForegroundService(Intent(this, service))
            btn.text = "$name: ON"
            btn.setBackgroundResource(R.drawable.btn_active)
            updateState(true)
        } else {
            // The else branch restores the default label, matched by name; any other name falls
            // back to the name itself.
            stopService(Intent(this, service))
            // Restore the default label for each feature
            when(name) {
                "CROSSHAIR" -> btn.text = "ACTIVATE PRO CROSSHAIR"
                "FPS" -> btn.text = "SHOW FPS"
                "HDR UPSCALER" -> btn.text = "HDR UPSCALE"
                "FRAME BOOST" -> btn.text = "ENABLE FRAME BOOST"
                else -> btn.text = name
            }
            btn.setBackgroundResource(R.drawable.btn_neon)
            updateState(false)
        }
    }

    private fun checkForUpdates() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // Fetches within an hour of the last one reuse cached values rather than hitting the
        // server.
        val configSettings = FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600).build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        // The default version code 2 is below the threshold of 4, so the defaults alone never
        // force an update.
        remoteConfig.setDefaultsAsync(mapOf("latest_version_code" to 2, "update_url" to "https://updates.example"))
        // Bound to the activity, so the listener is dropped when the activity stops.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                val latestVersionCode = remoteConfig.getLong("latest_version_code")
                val updateUrl = remoteConfig.getString("update_url")
                // The threshold is fixed in code: a remote value of 5 opens the dialog and 4 does
                // not; a failed fetch does nothing.
                if (latestVersionCode > 4L) showForceUpdateDialog(updateUrl)
            }
        }
    }

    private fun showForceUpdateDialog(url: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("UPDATE REQUIRED")
        builder.setMessage("This version of SelveRio is outdated. Please update to continue.")
        builder.setCancelable(false)
        // If nothing can handle the URL, the exception is ignored, and the app's tasks are still
        // closed and the process ended.
        builder.setPositiveButton("UPDATE NOW") { _, _ ->
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Exception) {}
            finishAffinity()
            System.exit(0)
        }
        val alert = builder.create()
        alert.show()
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)
    }
}
