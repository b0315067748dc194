/*
 * Sets up the application process. On creation it installs a crash handler that switches off and
 * stops the two tap services, then starts Firebase Analytics and Remote Config, then initializes
 * the ad SDKs and resolves the ad settings. Each ad setting is read from the private preferences
 * file: a usable stored value is copied into ShakePreferences, and a blank, placeholder or "null"
 * value falls back to what ShakePreferences already holds. The resolved values go to
 * AdManager.setDefaults. The companion helpers set the shared adsInitialized flag, and
 * showFirebaseErrorIfNotReady reads it to decide whether to warn before continuing.
 */
package com.calbevex.doubletap.shake.volume

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.multidex.MultiDex
import app.ads.AdManager
import app.screen.shake.ShakePreferences
import com.evbelor.ads.library.BaseApplication
import com.calbevex.doubletap.shake.volume.services.DoubleTapLockService
import com.calbevex.doubletap.shake.volume.services.DoubleTapUnLockService
import com.google.android.gms.ads.MobileAds
import com.facebook.ads.AudienceNetworkAds
import ads.facebook.init.FacebookInitListener
import app.adconfig.EmptyCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.ktx.initialize
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

/**
 * Extends BaseApplication and overrides its logging hooks so that their events go to Firebase
 * Analytics.
 */
class DoubleTapShakeVolumeScreenOnOffApplication : BaseApplication() {
    /**
     * Assigned in onCreate. logAdEvent, logEventWithParams and logReadTime throw
     * UninitializedPropertyAccessException if they are called before that.
     */
    lateinit var firebaseAnalytics: FirebaseAnalytics
    var isAdLoaded = false
    lateinit var databaseRoot: DatabaseReference
    var multiAdsReference: DatabaseReference? = null
    lateinit var firebaseDatabase: FirebaseDatabase


    override fun logAdEvent(key: String) {
        firebaseAnalytics.logEvent(key, null)
    }

    /**
     * Holds the start time in epoch milliseconds. It stays 0 until the first start call of
     * logReadTime.
     */
    var startTime: Long = 0
    /**
     * One Bundle that every logReadTime call reuses.
     */
    private val eventParams = Bundle()

    /**
     * A call with exitCase false and resultCode 0 only starts the timer. Any other call logs
     * whole seconds since then: 1 means success, 2 cancel, 3 exception. For example, 10_000 ms to
     * 12_750 ms logs 2, because the division truncates. Any other resultCode logs nothing.
     */
    fun logReadTime(exitCase: Boolean, resultCode: Int) {
        if (!exitCase && resultCode == 0) {
            startTime = System.currentTimeMillis()
            return
        }

        // A result call does not reset startTime, so later result calls measure from the same
        // start. Example: a start at 10_000 ms, a success at 12_750 ms logs 2, and a cancel at
        // 15_000 ms then logs 5.
        val readTime = (System.currentTimeMillis() - startTime) / 1000

        // Removes the key left by the previous call, so a success time and a cancel time never go
        // out in the same event.
        eventParams.clear()

        // All three cases use one event name, so only the parameter key tells success, cancel and
        // exception apart.
        when (resultCode) {
            1 -> {
                eventParams.putLong("firebase_time_success", readTime)
                logEventWithParams("firebase_read_time", eventParams)
            }

            2 -> {
                eventParams.putLong("firebase_time_cancel", readTime)
                logEventWithParams("firebase_read_time", eventParams)
            }

            3 -> {
                eventParams.putLong("firebase_time_exception", readTime)
                logEventWithParams("firebase_read_time", eventParams)
            }
        }
    }

    override fun logEventWithParams(key: String, bundle: Bundle) {
        firebaseAnalytics.logEvent(key, bundle)
    }

    var adsInitialized = false

    /**
     * MultiDex.install needs the base context that the super call attaches. It runs before
     * onCreate, so classes outside the main dex can load during start-up.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    /**
     * These update-prompt texts are plain fields for Java callers, with explicit getter and setter
     * methods beside them. Each one starts as an empty string.
     */
    @JvmField var updateMessage = ""
    fun getUpdateMessage() = updateMessage
    fun setUpdateMessage(updateMessage: String) {
        this.updateMessage = updateMessage
    }

    @JvmField var updateButtonTitle = ""
    fun getUpdateButtonTitle() = updateButtonTitle
    fun setUpdateButtonTitle(updateButtonTitle: String) {
        this.updateButtonTitle = updateButtonTitle
    }

    @JvmField var updateLink = ""
    fun getUpdateLink() = updateLink
    fun setUpdateLink(updateLink: String) {
        this.updateLink = updateLink
    }

    @JvmField var mandatoryUpdateVersion = ""
    fun getMandatoryUpdateVersion() = mandatoryUpdateVersion
    fun setMandatoryUpdateVersion(mandatoryUpdateVersion: String) {
        this.mandatoryUpdateVersion = mandatoryUpdateVersion
    }

    @JvmField var optionalUpdateVersion = ""
    fun getOptionalUpdateVersion() = optionalUpdateVersion
    fun setOptionalUpdateVersion(optionalUpdateVersion: String) {
        this.optionalUpdateVersion = optionalUpdateVersion
    }

    /**
     * Reads ADTYPE from the private preferences file, with "admob" as the default when the key is
     * absent. A non-blank value other than "ADTYPE" or "null" (any case) is copied into
     * ShakePreferences.adType and returned. Any other value returns ShakePreferences.adType. For
     * example, a stored "Facebook" is kept as it is, while a stored "NULL" returns the
     * ShakePreferences value.
     */
    fun readAdType(contextReference: WeakReference<Context>): String {
        try {
            var adType = contextReference.get()?.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE)?.getString("ADTYPE", "admob") ?: ""
            // The trim predicate it <= ' ' strips spaces and control characters, so a value made
            // only of whitespace counts as blank.
            if (adType.trim { it <= ' ' }.isNotEmpty() && !adType.equals("ADTYPE", true) && !adType.equals("null", true)) {
                ShakePreferences.adType = adType
            } else {
                adType = ShakePreferences.adType
            }

            return adType
        } catch (e: Exception) {
            // On any exception the stored value is ignored and ShakePreferences.adType is returned
            // unchanged.
            e.printStackTrace()
            return ShakePreferences.adType
        }
    }

    override fun onCreate() {
        // Installed before super.onCreate, so a crash during the rest of start-up is caught too.
        // It replaces the default handler without calling the previous one, and it ends the
        // process with exit status 1.
        Thread.setDefaultUncaughtExceptionHandler { _, _ ->
            val editor =
                getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
            // commit writes synchronously, so both flags reach disk before System.exit ends the
            // process.
            editor.putBoolean("IS_TAP_SERVICE_ENABLED", false)
            editor.commit()
            val editor1 = getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
            editor1.putBoolean("IS_UNLOCK_SERVICE_ENABLED", false)
            editor1.commit()
            // A service is stopped only when its serviceRunning flag says it is up.
            if (DoubleTapLockService.serviceRunning) {
                val stopIntent = Intent(this, DoubleTapLockService::class.java)
                stopService(stopIntent)
            }

            if (DoubleTapUnLockService.serviceRunning) {
                val stopIntent = Intent(this, DoubleTapUnLockService::class.java)
                stopService(stopIntent)
            }
            System.exit(1)
        }
        super.onCreate()

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.setAnalyticsCollectionEnabled(true)


        Firebase.initialize(context = this)
        val remoteConfig = Firebase.remoteConfig
        // Built with no options, so Remote Config keeps its default fetch settings.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        // The values from remote_config_defaults apply until a fetch has been activated.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        // The fetch is asynchronous and its result is ignored. onCreate goes on to initAds without
        // waiting for it.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { }

        initAds()
    }


    /**
     * Starts both ad SDKs, then resolves seven ad settings and passes them to
     * AdManager.setDefaults.
     */
    fun initAds() {

        // MobileAds.initialize runs on the IO dispatcher. The scope is not kept, so the job cannot
        // be cancelled, and the code below does not wait for it.
        CoroutineScope(Dispatchers.IO).launch {

            MobileAds.initialize(
                this@DoubleTapShakeVolumeScreenOnOffApplication,
                EmptyCallback.INSTANCE)
        }
        AudienceNetworkAds.buildInitSettings(this).withInitListener(FacebookInitListener()).initialize()

        val adType = readAdType(contextReference = WeakReference(this))

        // Follows the same rule as readAdType. If the key is absent the default is "facebook". A
        // blank value, "AD_TYPE_ALTERNATIVE" or "null" (any case) falls back to
        // ShakePreferences.adTypeAlternative. Any other value overwrites it.
        val adTypeAlternative = try {
            var adTypeAlternative = WeakReference<Context>(this).get()?.getSharedPreferences(
                "DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE
            )?.getString("AD_TYPE_ALTERNATIVE", "facebook") ?: ""

            when {
                adTypeAlternative.trim { it <= ' ' }.isEmpty() || adTypeAlternative.equals(
                    "AD_TYPE_ALTERNATIVE", true
                ) || adTypeAlternative.equals("null", true) -> {
                    adTypeAlternative = ShakePreferences.adTypeAlternative
                }

                else -> ShakePreferences.adTypeAlternative = adTypeAlternative
            }

            adTypeAlternative
        } catch (e: Exception) {
            e.printStackTrace()
            ShakePreferences.adTypeAlternative
        }

        // The default is "" when the key is absent, so a missing key falls back to
        // ShakePreferences.interstitialAdUnitId. The placeholder checked is "INTESTRIAL", in any
        // case.
        val admobInterstitial = try {
            var admobInterstitial = WeakReference<Context>(this).get()?.getSharedPreferences(
                "DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE
            )?.getString("ADMOB_INTESTRIAL", "") ?: ""

            when {
                admobInterstitial.trim { it <= ' ' }.isEmpty() || admobInterstitial.equals(
                    "INTESTRIAL", true
                ) || admobInterstitial.equals("null", true) -> {
                    admobInterstitial = ShakePreferences.interstitialAdUnitId
                }

                else -> ShakePreferences.interstitialAdUnitId = admobInterstitial
            }

            admobInterstitial
        } catch (e: Exception) {
            e.printStackTrace()
            ShakePreferences.interstitialAdUnitId
        }

        // A missing, blank, "BANNER" or "null" value falls back to
        // ShakePreferences.admobBannerAdUnitId. Any other value overwrites it.
        val admobBanner = try {
            var admobBanner = WeakReference<Context>(this).get()?.getSharedPreferences(
                "DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE
            )?.getString("ADMOB_BANNER", "") ?: ""

            when {
                admobBanner.trim { it <= ' ' }.isEmpty() || admobBanner.equals(
                    "BANNER", true
                ) || admobBanner.equals("null", true) -> {
                    admobBanner = ShakePreferences.admobBannerAdUnitId
                }

                else -> ShakePreferences.admobBannerAdUnitId = admobBanner
            }

            admobBanner
        } catch (e: Exception) {
            e.printStackTrace()
            ShakePreferences.admobBannerAdUnitId
        }

        // Uses the same placeholder as the AdMob interstitial, "INTESTRIAL", and falls back to
        // ShakePreferences.facebookInterstitialPlacementId.
        val facebookInterstitial = try {

            var facebookInterstitial = WeakReference<Context>(this).get()?.getSharedPreferences(
                "DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE
            )?.getString("FB_INTESTRIAL", "") ?: ""

            when {
                facebookInterstitial.trim { it <= ' ' }.isEmpty() || facebookInterstitial.equals(
                    "INTESTRIAL", true
                ) || facebookInterstitial.equals("null", true) -> {
                    facebookInterstitial = ShakePreferences.facebookInterstitialPlacementId
                }

                else -> ShakePreferences.facebookInterstitialPlacementId = facebookInterstitial
            }

            facebookInterstitial
        } catch (e: Exception) {
            e.printStackTrace()
            ShakePreferences.facebookInterstitialPlacementId
        }

        // A missing, blank, "BANNER" or "null" value falls back to
        // ShakePreferences.facebookBannerPlacementId.
        val facebookBanner = try {

            var facebookBanner = WeakReference<Context>(this).get()?.getSharedPreferences(
                "DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE
            )?.getString("FB_BANNER", "") ?: ""

            when {
                facebookBanner.trim { it <= ' ' }.isEmpty() || facebookBanner.equals(
                    "BANNER", true
                ) || facebookBanner.equals("null", true) -> {
                    facebookBanner = ShakePreferences.facebookBannerPlacementId
                }

                else -> ShakePreferences.facebookBannerPlacementId = facebookBanner
            }

            facebookBanner
        } catch (e: Exception) {
            e.printStackTrace()
            ShakePreferences.facebookBannerPlacementId
        }

        // The placeholder checked is "REWARD". A fallback or an overwrite applies to
        // ShakePreferences.rewardedAdUnitId.
        val admobReward = try {

            var admobReward = WeakReference<Context>(this).get()?.getSharedPreferences(
                "DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE
            )?.getString("ADMOB_REWARD", "") ?: ""

            when {
                admobReward.trim { it <= ' ' }.isEmpty() || admobReward.equals(
                    "REWARD", true
                ) || admobReward.equals("null", true) -> {
                    admobReward = ShakePreferences.rewardedAdUnitId
                }

                else -> ShakePreferences.rewardedAdUnitId = admobReward
            }

            admobReward
        } catch (e: Exception) {
            e.printStackTrace()
            ShakePreferences.rewardedAdUnitId
        }


        // The first argument is always true here. The seven settings are all Strings, so a swapped
        // order would still compile; keep them in this order.
        AdManager.setDefaults(
            true,
            adType,
            adTypeAlternative,
            admobInterstitial,
            admobBanner,
            facebookInterstitial,
            facebookBanner,
            admobReward
        )
    }

    /**
     * Static helpers for Java callers. Each one takes the application instance explicitly.
     */
    companion object {
        @JvmStatic
        fun reportReadTime(
            application: DoubleTapShakeVolumeScreenOnOffApplication,
            exitCase: Boolean,
            resultCode: Int
        ) {
            // Forwards to logReadTime, so the same start and result codes apply.
            application.logReadTime(exitCase, resultCode)
        }

        // Marks the app as ready and continues with the listener.
        @JvmStatic
        fun onRemoteConfigReady(
            application: DoubleTapShakeVolumeScreenOnOffApplication,
            listener: View.OnClickListener?
        ) {
            application.adsInitialized = true
            listener?.onClick(null)
        }

        /**
         * Unlike onRemoteConfigReady, this sets the flag to the given value and calls no listener.
         */
        @JvmStatic
        fun updateAdsInitialized(
            application: DoubleTapShakeVolumeScreenOnOffApplication,
            initialized: Boolean
        ) {
            application.adsInitialized = initialized
        }

        // If the app is not ready yet, shows an error and continues with the listener anyway.
        @JvmStatic
        fun showFirebaseErrorIfNotReady(
            application: DoubleTapShakeVolumeScreenOnOffApplication,
            listener: View.OnClickListener?
        ) {
            // With a null listener nothing happens, not even the toast. When adsInitialized is
            // already true, nothing happens either.
            if (!application.adsInitialized && listener != null) {
                // A failure to show the toast is only printed, so the listener still runs.
                try {
                    Toast.makeText(
                        application,
                        "" + application.getString(R.string.internet_error_firebase),
                        Toast.LENGTH_SHORT
                    ).show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The listener receives null as its view.
                listener.onClick(null)
            }
        }
    }
}
