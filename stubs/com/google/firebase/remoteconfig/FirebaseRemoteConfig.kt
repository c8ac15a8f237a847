/*
 * Stand-in for the Firebase Remote Config service, which no registry here serves: only what the app
 * calls. fetchAndActivate reads one JSON object of keys and values from the URL that the system
 * property remoteconfig.url names (a file: URL or a server on this machine) and activates it.
 */
package com.google.firebase.remoteconfig

import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.net.URL
import java.util.concurrent.Executors

class FirebaseRemoteConfig private constructor() {
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Stays zero until setConfigSettingsAsync runs, so every fetch goes out; the real library
     * defaults to twelve hours.
     */
    @Volatile private var minimumFetchIntervalMillis = 0L
    @Volatile private var defaults = mapOf<String, String>()
    @Volatile private var active = mapOf<String, String>()
    @Volatile private var lastFetchMillis: Long? = null

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        minimumFetchIntervalMillis = settings.minimumFetchIntervalInSeconds * 1000
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        this.defaults = defaults.mapValues { it.value.toString() }
        return Tasks.forResult(null)
    }

    /** Within the minimum fetch interval after the last successful fetch, the values fetched then stay active. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.call(executor) {
        val now = SystemClock.elapsedRealtime()
        val last = lastFetchMillis
        if (last != null && now - last < minimumFetchIntervalMillis) return@call false
        val json = JSONObject(URL(System.getProperty("remoteconfig.url")).readText())
        active = json.keys().asSequence().associateWith { json.getString(it) }
        lastFetchMillis = now
        true
    }

    /**
     * A value that is not a whole number gives 0 here, whereas the real getLong throws
     * IllegalArgumentException.
     */
    fun getLong(key: String): Long = (active[key] ?: defaults[key])?.toLongOrNull() ?: 0L

    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""

    companion object {
        private val instance = FirebaseRemoteConfig()

        fun getInstance() = instance
    }
}

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        private var minimumFetchIntervalInSeconds = 0L

        fun setMinimumFetchIntervalInSeconds(seconds: Long) = apply { minimumFetchIntervalInSeconds = seconds }

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}
