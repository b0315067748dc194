/*
 * Runs the launch screen, where it checks the installed version against the mandatory and optional
 * update versions held on the application object and then either shows an update dialog or loads
 * an interstitial and opens MainLandingPageActivity. onCreate fills in the update text and store
 * link, builds the versionCheck listener and, when online, starts a single read of the MultiAds
 * database node. The fields optionalUpdate and updateDialogAccepted carry the dialog's outcome
 * into onResume, which decides whether to continue after the user comes back from the store.
 */
package com.calbevex.doubletap.shake.volume

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import common.utils.AppUtils

import app.adconfig.AdConfigListener
import app.adconfig.SplashClickListener
import app.ads.AdManager
import app.ads.AdmobLoadListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.database.FirebaseDatabase

import java.lang.ref.WeakReference

import kotlin.random.Random

class SplashActivity : AppCompatActivity() {
    /**
     * True only when the dialog on screen is for an optional update, which decides whether
     * onResume proceeds without re-checking versions.
     */
    var optionalUpdate = false
    /**
     * Set once the update button is pressed, so that onResume reacts only after a visit to the
     * store.
     */
    var updateDialogAccepted = false
    var application: DoubleTapShakeVolumeScreenOnOffApplication? = null
    /**
     * Built in onCreate. It stays null before then, so checkForUpdate does nothing if called
     * earlier.
     */
    var versionCheck: View.OnClickListener? = null
    fun loadAdsThenProceed() {
        application?.initAds()
        application?.let { app ->
            if (app.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).getBoolean("show_ads_status", false) && FirebaseRemoteConfig.getInstance().getString("showAds").equals("T", ignoreCase = true)) {
                val adType = app.readAdType(WeakReference(app))
                // A "startapp" type, or any other value, loads nothing here.
                when (adType) {
                    "facebook" -> {
                        AdManager.loadFacebookInterstitial("splash_ad_load", WeakReference(app))
                    }
                    "admob" -> {
                        val reference = WeakReference<Context>(app)
                        // Skips the request when an AdMob interstitial is already held, so a
                        // repeated call does not load a second one.
                        if (AdManager.admobInterstitialAd == null && reference.get() != null) {
                            InterstitialAd.load(reference.get()!!, AdManager.globalAdmobInterstitial, AdRequest.Builder().build(),
                                AdmobLoadListener("splash_ad_load", reference))
                        }
                    }
                    "startapp" -> {
                    }
                }
            }
        }
        // The main screen opens 800 ms later whether or not the ad request has finished.
        Handler().postDelayed({ openMainScreen() }, 800)
    }

    private fun openMainScreen() {
        val intent = Intent(this@SplashActivity, MainLandingPageActivity::class.java)
        startActivity(intent)
        // Finishing removes the splash from the back stack, so Back from the main screen does not
        // return here.
        finish()
    }

    fun showUpdateDialog() {
        try {
            val builder = AlertDialog.Builder(this@SplashActivity)
            builder.setMessage(application?.updateMessage)
            builder.setTitle(getString(R.string.app_name))
            builder.setCancelable(false)
            builder.setPositiveButton(application?.updateButtonTitle, DialogInterface.OnClickListener { _, i ->
                updateDialogAccepted = true
                // For a mandatory update the dialog is shown again before the store opens, so it
                // is still there when the user returns without updating.
                if (!optionalUpdate) {
                    showUpdateDialog()
                }

                val storeIntent = Intent(Intent.ACTION_VIEW)
                storeIntent.data = Uri.parse(application?.updateLink)
                startActivity(storeIntent)
            })

            // Cancel is offered only when adsInitialized is false. versionCheck sets it false for
            // optional updates and true for mandatory ones, so a mandatory update dialog cannot be
            // dismissed.
            if (!application!!.adsInitialized)
                builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                    loadAdsThenProceed()
                    dialog.cancel()
                }
            val alert = builder.create()
            alert.show()
        } catch (e: Exception) {
            // If the dialog cannot be built or shown, the app continues as if there were no
            // update.
            loadAdsThenProceed()
        }
    }

    override fun onResume() {
        super.onResume()
        if (optionalUpdate && updateDialogAccepted)
            loadAdsThenProceed()
        else if (updateDialogAccepted) {
            // Proceed only when the installed version meets both the mandatory and the optional version
            var upToDate = false
            // If neither remote version passes AppUtils.isValidVersion, upToDate stays false and
            // the app does not proceed.
            if (AppUtils.isValidVersion(application!!.mandatoryUpdateVersion) || AppUtils.isValidVersion(application!!.optionalUpdateVersion)) {
                if (AppUtils.isValidVersion(AppUtils.getVersionName(this@SplashActivity))) {
                    val appVersion = AppUtils.versionToNumber(AppUtils.getVersionName(this@SplashActivity))
                    val mandatoryVersionNumber = AppUtils.versionToNumber(application!!.mandatoryUpdateVersion)
                    val optionalVersionNumber = AppUtils.versionToNumber(application!!.optionalUpdateVersion)
                    // Both versions are compared as the numbers that AppUtils.versionToNumber
                    // returns. Equal numbers count as up to date.
                    upToDate = mandatoryVersionNumber <= appVersion && optionalVersionNumber <= appVersion
                }
            }
            if (upToDate) {
                loadAdsThenProceed()
            }
        }
    }

    @SuppressLint("Registered")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch_screen)
        val window = window
        val background = ContextCompat.getDrawable(this, R.drawable.ic_app_bg_gradient)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        window.navigationBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        if (background != null) {
            window.setBackgroundDrawable(background)
        }

        // Throws ClassCastException unless the application class is
        // DoubleTapShakeVolumeScreenOnOffApplication.
        application = applicationContext as DoubleTapShakeVolumeScreenOnOffApplication
        // Compares the installed version with the mandatory and optional versions and shows the update dialog or continues
        versionCheck = View.OnClickListener {
            try {
                // When neither version passes AppUtils.isValidVersion, no comparison is made.
                if (!AppUtils.isValidVersion(application!!.mandatoryUpdateVersion) && !AppUtils.isValidVersion(application!!.optionalUpdateVersion)) {
                    loadAdsThenProceed()
                    return@OnClickListener
                }
                if (AppUtils.isValidVersion(AppUtils.getVersionName(this@SplashActivity))) {
                    val appVersion = AppUtils.versionToNumber(AppUtils.getVersionName(this@SplashActivity))
                    val mandatoryVersionNumber = AppUtils.versionToNumber(application!!.mandatoryUpdateVersion)
                    val optionalVersionNumber = AppUtils.versionToNumber(application!!.optionalUpdateVersion)
                    // A mandatory version above the installed one always shows the dialog. The
                    // optional check is reached only when the mandatory requirement is met.
                    if (mandatoryVersionNumber > appVersion) {
                        application!!.adsInitialized = true
                        optionalUpdate = false
                        showUpdateDialog()
                    } else {
                        // Each time this runs, the optional prompt appears with a chance of about
                        // 1 in 20. For example, a timestamp ending in 37 gives 37 % 20 = 17, and
                        // the dialog shows only if the random draw is also 17.
                        if (optionalVersionNumber > appVersion && System.currentTimeMillis() % 20 == Random.nextLong(0L, 20L)) {
                            application!!.adsInitialized = false
                            optionalUpdate = true
                            showUpdateDialog()
                            return@OnClickListener
                        }
                        loadAdsThenProceed()
                    }
                } else {
                    loadAdsThenProceed()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                loadAdsThenProceed()
            }
        }
        val listener = SplashClickListener(this)
        application?.let {
            try {
                it.updateMessage = getString(R.string.update_message)
                it.updateButtonTitle = getString(R.string.update)
                // The store link is built from this app's own package name.
                it.updateLink = "https://play.google.com/store/apps/details?id=" + it.packageName + "&hl=en"
                val cm = it.getSystemService(
                    Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                @SuppressLint("MissingPermission") val netInfo = cm.activeNetworkInfo
                // With no active connection the database read is skipped and SplashClickListener
                // is invoked directly with a null view.
                if (netInfo == null || !netInfo.isConnected) {
                    listener.onClick(null)
                } else {
                    it.startTime = 0
                    it.logReadTime(false, 0)
                    it.firebaseDatabase = FirebaseDatabase.getInstance()
                    val reference = it.firebaseDatabase.getReference()
                    it.databaseRoot = reference
                    it.multiAdsReference = reference?.child("MultiAds")
                    // Calls showFirebaseErrorIfNotReady with the same listener after 9000 ms, whether or not
                    // the AdConfigListener below has fired.
                    Handler().postDelayed({ DoubleTapShakeVolumeScreenOnOffApplication.showFirebaseErrorIfNotReady(it, listener) }, 9000L)
                    // Reads the MultiAds node once and hands the result to AdConfigListener along
                    // with the same SplashClickListener that the timeout uses.
                    it.multiAdsReference!!.addListenerForSingleValueEvent(AdConfigListener(it, listener))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                it.logReadTime(true, 3)
                // On failure, adsInitialized is set to true before the listener runs, which later
                // hides the Cancel button in showUpdateDialog.
                it.adsInitialized = true
                listener.onClick(null)
            }

        }
    }

    companion object {
        // SplashClickListener forwards here; the check itself is set up in onCreate.
        @JvmStatic
        fun checkForUpdate(activity: SplashActivity, view: View?) {
            // Passes through the view it receives, which is null when called from the paths in
            // onCreate.
            activity.versionCheck?.onClick(view)
        }
    }
}
