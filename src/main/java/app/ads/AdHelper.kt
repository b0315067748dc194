/*
 * Shows a Facebook interstitial behind an optional full-screen progress dialog and logs analytics
 * events for shown and failed ads. One shared progressDialog is created, or rebuilt for a new
 * context, by showProgressDialog. The ad callbacks hide it through dismissAfterDelay 300 ms later,
 * while a 6 s timeout posted on the shared handler hides it if no callback arrives. Event names
 * are built by the event-name helpers from ad type, ad kind and screen name. logFirebaseEvents
 * sends them through BaseApplication.instance, which must be set before any logging.
 */
package app.ads

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.LayoutInflater
import com.evbelor.ads.library.BaseApplication
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener

object AdHelper {

    /**
     * Shared by every caller and null until the first showProgressDialog; it holds at most one
     * dialog, built with the context of the call that created it.
     */
    var progressDialog: Dialog? = null


    /**
     * Stops at the first installed package whose name starts with "com.facebook" (any case); an empty list
     * gives false.
     */
    @SuppressLint("NewApi")
    fun isFacebookInstalled(context: Context): Boolean {
        val packages = context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        for (packageInfo in packages) {
            if (packageInfo.packageName.startsWith("com.facebook", true)) return true
        }
        return false
    }

    /**
     * Each call builds a new interstitial, and the dialog, when requested, is shown before loading
     * starts. With an Activity context, isFinishAfterClose finishes that activity after a failed
     * load or after the ad is closed.
     */
    fun showFacebookInterstitial(
        context: Context, facebookPlacementID: String, showProgress: Boolean,
        screenName: String,
        successEvent: String,
        failEvent: String,
        isFinishAfterClose: Boolean
    ) {
        val interstitialAd = InterstitialAd(context, facebookPlacementID)
        if (showProgress) {
            showProgressDialog(context)
        }

        try {
            interstitialAd.setAdListener(object : InterstitialAdListener {
                override fun onInterstitialDisplayed(ad: Ad?) {
                    // Callbacks hide the progress dialog after 300 ms rather than at once.
                    dismissAfterDelay(this@AdHelper)
                }

                override fun onAdClicked(ad: Ad?) {
                    dismissAfterDelay(this@AdHelper)
                }

                override fun onAdLoaded(ad: Ad?) {
                    dismissAfterDelay(this@AdHelper)
                    try {
                        interstitialAd.show()
                        // A non-empty trimmed screenName builds the event name from screenName;
                        // otherwise the caller's successEvent is logged.
                        if (screenName.trim().isNotEmpty()) {
                            // The event name depends only on screenName here; see
                            // getInterstitialEventName for its shape.
                            logFirebaseEvents(
                                "intestrial_total_showed",
                                getInterstitialEventName(screenName, true, "facebook")
                            )

                        } else {
                            logFirebaseEvents(
                                "intestrial_total_showed",
                                successEvent
                            )
                        }

                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onError(ad: Ad?, adError: AdError?) {
                    dismissAfterDelay(this@AdHelper)
                    // Failure naming mirrors success: screenName "home" logs
                    // "facebook_intestrial_home_facebook_intestrial_home_fail".
                    if (screenName.trim().isNotEmpty()) {
                        logFirebaseEvents(
                            "intestrial_total_fail",
                            getInterstitialEventName(screenName, false, "facebook")
                        )
                    } else {
                        logFirebaseEvents(
                            "intestrial_total_fail",
                            failEvent
                        )
                    }

                    // A failed load has no ad to close, so the activity is finished here when
                    // asked.
                    if (isFinishAfterClose && context is Activity) {
                        context.finish()
                    }
                }

                // Impressions are not logged.
                override fun onLoggingImpression(ad: Ad?) {
                }

                override fun onInterstitialDismissed(ad: Ad?) {
                    dismissAfterDelay(this@AdHelper)
                    if (isFinishAfterClose && context is Activity) {
                        context.finish()
                    }
                }
            })
            // Loading runs asynchronously, so the listener must be set before this call for its
            // callbacks to arrive.
            interstitialAd.loadAd()
        } catch (exception: Exception) {
            exception.printStackTrace()
            // If the listener setup or loadAd throws, no callback will hide the dialog, so it is
            // dismissed here directly.
            try {
                if (progressDialog != null && progressDialog!!.isShowing) {
                    progressDialog?.dismiss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The two names are logged independently; each is skipped when it is blank.
     */
    fun logFirebaseEvents(totalEventName: String, contextEventName: String) {
        // for total events across all ads
        if (!totalEventName.isBlank()) BaseApplication.instance!!.logEvent(totalEventName)
        // for context specific events
        if (!contextEventName.isBlank()) BaseApplication.instance!!.logEvent(contextEventName)
    }



    fun dismissAfterDelay(adHelper: AdHelper) {
        // A new Handler with no Looper argument binds to the calling thread's Looper, so this
        // needs a thread that has one, such as the main thread.
        Handler().postDelayed({
            hideProgressDialog()
        }, 300)
    }



    /**
     * Does nothing when there is no dialog or it is already hidden; exceptions from dismiss are
     * printed, not thrown.
     */
    fun hideProgressDialog() {
        try {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog?.dismiss()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The prefix appears twice: "admob", screen "home", failure gives
     * "admob_banner_home_admob_banner_home_fail".
     */
    fun buildBannerEventName(screenName: String, isSuccess: Boolean, adType: String): String {
        var eventName = "${adType}_banner_${screenName}"
        return if (isSuccess) {
            "${eventName}_${eventName}_sucess"
        } else {
            "${eventName}_${eventName}_fail"
        }
    }

    /**
     * Same shape as the banner names: "facebook", "home", success gives
     * "facebook_intestrial_home_facebook_intestrial_home_sucess".
     */
    fun getInterstitialEventName(screenName: String, isSuccess: Boolean, adType: String): String {
        var eventName = "${adType}_intestrial_${screenName}"
        return if (isSuccess) {
            "${eventName}_${eventName}_sucess"
        } else {
            "${eventName}_${eventName}_fail"
        }
    }

    /**
     * Here the prefix appears once: "admob", "home", failure gives "admob_reward_home_fail".
     */
    fun buildRewardEventName(screenName: String, isSuccess: Boolean, adType: String): String {
        var eventName = "${adType}_reward_${screenName}"
        return if (isSuccess) {
            "${eventName}_sucess"
        } else {
            "${eventName}_fail"
        }
    }

    /**
     * Bound to the Looper of the thread that first initialises AdHelper; it runs the 6 s timeouts.
     */
    var handler = Handler()
    /**
     * The same Runnable instance is posted for every timeout.
     */
    var dismissRunnable: Runnable = Runnable { hideProgressDialogOnTimeout() }


    /**
     * A Dialog stays tied to the context it was built with (wrapped in its theme), so a different
     * context gets a new dialog. Earlier timeouts are not removed; each still fires 6 s after its own call.
     */
    fun showProgressDialog(context: Context) {
        // The dialog cannot be cancelled by back or an outside touch, and its window background is
        // transparent so only the inflated layout shows.
        if (progressDialog == null) {
            progressDialog = Dialog(context)
            @SuppressLint("InflateParams") val dialogView =
                LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
            progressDialog!!.setContentView(dialogView)
            progressDialog!!.setCancelable(false)
            progressDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } else {
            // An older dialog is dismissed before it is replaced, so its window is not left on
            // screen.
            if ((progressDialog!!.context as? ContextWrapper)?.baseContext != context) {
                dismissDialog()
                progressDialog = Dialog(context)
                @SuppressLint("InflateParams") val dialogView =
                    LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
                progressDialog!!.setContentView(dialogView)
                progressDialog!!.setCancelable(false)
                progressDialog!!.window!!.setBackgroundDrawable(
                    ColorDrawable(Color.TRANSPARENT)
                )
            }
        }
        try {
            // Shows the dialog only when it is hidden, so repeated calls do not show it twice.
            if (progressDialog != null && !progressDialog!!.isShowing) {
                progressDialog?.show()
            }
            // hide the dialog again if no ad callback closes it
            handler.postDelayed(dismissRunnable, 6000)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Run by dismissRunnable; like hideProgressDialog, it does nothing if the dialog is already
     * hidden.
     */
    fun hideProgressDialogOnTimeout() {
        try {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog?.dismiss()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hides the dialog but keeps the reference, which showProgressDialog then replaces.
     */
    fun dismissDialog() {
        try {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog?.dismiss()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Shows the progress dialog only when shouldShow is true.
     */
    fun showProgressIfNeeded(context: Context, adID: String, shouldShow: Boolean) {
        if (shouldShow) {
            showProgressDialog(context)
        }
    }
}
