package com.evbelor.ads.library

import android.os.Bundle
import androidx.multidex.MultiDexApplication

/**
 * Base of the app's Application: keeps the running instance for the ad helpers and leaves the
 * analytics calls to the subclass.
 */
abstract class BaseApplication : MultiDexApplication() {

    abstract fun logAdEvent(key: String)

    abstract fun logEventWithParams(key: String, bundle: Bundle)

    fun logEvent(key: String) {
        logAdEvent(key)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        var instance: BaseApplication? = null
    }
}
