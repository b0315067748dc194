/*
 * Shows a screen that asks the user to grant several system permissions and shows each one's
 * current state on its button. When both a stored preference and a remote config flag allow it,
 * onCreate first shows a preloaded interstitial ad. It uses AdMob when AdManager holds one and
 * Facebook otherwise. It then wires the buttons to handlers that open the matching system settings
 * screen; on Android P and later, the first button instead opens a consent dialog that leads to
 * accessibility settings. refreshPermissionStatus reads the live grant state into
 * deviceAdminActive and usageAccessMissing and relabels the buttons. It runs from onCreate after
 * devicePolicyManager and adminComponent are assigned, and again in every onResume, so changes
 * made in a settings screen show once the user returns.
 */
package com.calbevex.doubletap.shake.volume

import android.app.Activity
import android.app.Dialog
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageStatsManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.adconfig.ViewIds
import app.ads.AdHelper
import app.ads.AdManager
import app.ads.AdmobLoadListener
import com.calbevex.doubletap.shake.volume.services.SelfAdminReceiver
import com.facebook.ads.InterstitialAd
import com.google.android.gms.ads.AdRequest
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.lang.ref.WeakReference
import com.google.android.gms.ads.interstitial.InterstitialAd as AdmobInterstitialAd

@Suppress("DEPRECATED_IDENTITY_EQUALS", "KotlinConstantConditions", "NullableProblems", "PrivatePropertyName")
class AppPermissionsRequestActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate just before the first refreshPermissionStatus call; reading it before
     * that throws UninitializedPropertyAccessException.
     */
    lateinit var devicePolicyManager: DevicePolicyManager
    lateinit var adminComponent: ComponentName
    /**
     * Holds the result of the last refreshPermissionStatus; before P, onDeviceAdminClicked returns
     * without prompting when this is true.
     */
    var deviceAdminActive: Boolean = false
    /**
     * True when the usage stats query for the past hour returned nothing or threw
     * SecurityException; onUsageAccessClicked opens settings only when this is true.
     */
    var usageAccessMissing: Boolean = false
    /**
     * Keyed by view id. getOrPut treats a stored null as absent, so an id whose view is not found
     * is searched for again on the next lookup.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    /**
     * Created on the first device-admin click on P and later, then reused; later clicks only call
     * show() again.
     */
    var dialog: Dialog? = null

    override fun onPause() {
        super.onPause()
    }

    override fun onBackPressed() {
        onBackPressedDispatcher.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permissions)


        // The cast throws ClassCastException if the application object is of another class.
        val app = applicationContext as DoubleTapShakeVolumeScreenOnOffApplication

        val activityReference = WeakReference<Activity?>(this)

        val sharedPreferences = app.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE)
        var appShouldShowAds: Boolean = sharedPreferences.getBoolean(
            "show_ads_status",
            false
        )
        val showAdsFromRemote =
            FirebaseRemoteConfig.getInstance().getString("showAds").equals("T", true)
        // Ads run only when both values agree. For example, stored true and remote "t" shows an
        // ad, because the comparison ignores case; stored true and remote "F" shows none, and a
        // missing preference defaults to false.
        appShouldShowAds = appShouldShowAds && showAdsFromRemote
        if (appShouldShowAds) {
            // AdMob takes priority: the Facebook branch is reached only when AdManager holds no
            // AdMob interstitial.
            if (AdManager.admobInterstitialAd !== null) {
                val contextReference = WeakReference<Context>(app)

                val interstitialAd: AdmobInterstitialAd? = AdManager.admobInterstitialAd

                if ((activityReference.get() != null)
                    && (interstitialAd != null)
                ) {
                    interstitialAd.show(activityReference.get() as Activity)

                    AdHelper.logFirebaseEvents(
                        "admob_intestrial_total_showed",
                        AdHelper.buildBannerEventName(
                            "home_screen_ads",
                            true,
                            "admob"
                        )
                    )

                } else if (contextReference.get() !== null) {
                    if (AdManager.admobInterstitialAd === null && contextReference.get() !== null) {
                        val builder = AdRequest.Builder()
                        val adRequest = builder.build()
                        val interstitialId = AdManager.globalAdmobInterstitial
                        // Loads a new interstitial under the global AdMob unit id, passing the
                        // placement name and the weak application context to AdmobLoadListener.
                        AdmobInterstitialAd.load(contextReference.get()!!, interstitialId, adRequest, AdmobLoadListener("home_screen_ads", contextReference))
                    }
                }
            } else {
                var facebookAdLoaded = false
                // Reading the property before it has been set throws
                // UninitializedPropertyAccessException, which is treated here as having no
                // Facebook ad.
                val facebookAd: InterstitialAd? = try { AdManager.globalFacebookInterstitialAd } catch (e: UninitializedPropertyAccessException) { null }
                if (facebookAd != null) {
                    // An invalidated ad is reloaded rather than shown, so nothing appears on this
                    // visit; only an ad that reports isAdLoaded is shown.
                    if (facebookAd.isAdInvalidated) {
                        AdManager.globalFacebookInterstitialAd.loadAd()
                    } else if (AdManager.globalFacebookInterstitialAd.isAdLoaded) {
                        facebookAdLoaded = true
                    }
                }
                if (facebookAdLoaded) {
                    AdManager.globalFacebookInterstitialAd.show()
                    AdHelper.logFirebaseEvents(
                        "facebook_banner_total_showed",
                        AdHelper.buildBannerEventName(
                            "home_screen_ads",
                            true,
                            "facebook"
                        )
                    )
                }
            }
        }



        val window = window

        val drawable =
            ContextCompat.getDrawable(this@AppPermissionsRequestActivity, R.drawable.ic_app_bg_gradient)
        // This flag is needed for the transparent status and navigation bar colours to take
        // effect, which lets the gradient background show behind both bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.setStatusBarColor(ContextCompat.getColor(this@AppPermissionsRequestActivity, android.R.color.transparent))
        window.setNavigationBarColor(ContextCompat.getColor(this@AppPermissionsRequestActivity, android.R.color.transparent))
        drawable?.apply {
            window.setBackgroundDrawable(drawable)
        }

        devicePolicyManager = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        adminComponent = ComponentName(this, SelfAdminReceiver::class.java)

        // On P and later the device admin row is relabelled as an accessibility request, matching
        // onDeviceAdminClicked, which opens the consent dialog on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val tvTitle = findViewCached(ViewIds.tv_header_device_admin) as? TextView
            tvTitle?.text = resources.getText(R.string.accebilty)

            (findViewCached(ViewIds.tv_msg_device_admin) as? TextView)?.text=resources.getText(R.string.accesbility_permissions)
        }

        val btnDeviceAdmin = findViewCached(ViewIds.btn_device_admin) as? TextView
        btnDeviceAdmin?.setOnClickListener { onDeviceAdminClicked(this@AppPermissionsRequestActivity, it) }

        val btnUsageAccess = findViewCached(ViewIds.btn_usage_acces) as? TextView
        btnUsageAccess?.setOnClickListener { onUsageAccessClicked(this@AppPermissionsRequestActivity, it) }

        (findViewCached(ViewIds.btn_draw_overlay) as? TextView)?.setOnClickListener { onOverlayClicked(this@AppPermissionsRequestActivity, it) }

        (findViewCached(ViewIds.rl_home_back) as? RelativeLayout)?.setOnClickListener { onHomeBackClicked(this@AppPermissionsRequestActivity, it) }

        // First labelling pass; onResume repeats it. Both calls need devicePolicyManager and
        // adminComponent, which are assigned above.
        refreshPermissionStatus()

    }

    override fun onResume() {
        super.onResume()
        refreshPermissionStatus()
    }

    private fun onDeviceAdminClicked(activity: AppPermissionsRequestActivity, view: View) {
        // On P and later the handler shows the consent dialog and returns, so the device admin
        // prompt below runs only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                if (activity.dialog == null) {
                    // The visible display frame gives the usable window size, and the dialog is
                    // later sized to 90% of its width. For example, a 1080 px frame gives (1080 *
                    // 0.9).toInt() = 972 px.
                    val rect = Rect()
                    activity.window.decorView
                        .getWindowVisibleDisplayFrame(rect)
                    activity.dialog = Dialog(activity)
                    (activity.dialog as Dialog).requestWindowFeature(Window.FEATURE_NO_TITLE)
                    (activity.dialog as Dialog).window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    (activity.dialog as Dialog).setCancelable(true)
                    val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_common_old, null)
                    val upgrade = dialogView.findViewById<TextView>(R.id.tv_upgrade_account)
                    upgrade.text = activity.resources.getString(R.string.accesbility_permissions)


                    val msg = dialogView.findViewById<TextView>(R.id.tv_upgrade_header)
                    msg.text =
                        activity.resources.getString(R.string.accesbility_permissions_header)
                    if (msg.visibility !== View.VISIBLE) {
                        msg.visibility = View.VISIBLE
                    }


                    val btnCancel = dialogView.findViewById<TextView>(R.id.btn_cancel)
                    btnCancel.text = activity.resources.getString(R.string.not_now)

                    val btnUpgrade = dialogView.findViewById<TextView>(R.id.btn_upgrade)
                    btnUpgrade.text = activity.resources.getString(R.string.agree)

                    val buttonsLayout =
                        dialogView.findViewById<LinearLayout>(R.id.buttons_layout)
                    // The padding values are raw pixels, not dp, so they look different on screens
                    // of different density.
                    buttonsLayout.setPadding(
                        20,
                        0,
                        20,
                        25
                    )
                    btnCancel.setOnClickListener { onCancelClicked(activity, it) }
                    btnUpgrade.setOnClickListener { onAgreeClicked(activity, it) }

                    (activity.dialog as Dialog).setContentView(dialogView)
                    (activity.dialog as Dialog).window?.setLayout((rect.width() * 0.9).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)


                    (activity.dialog as Dialog).show()
                } else if (activity.dialog !== null && !(activity.dialog as Dialog).isShowing) (activity.dialog as Dialog).show()

            } catch (ex: Exception) {

            }
            return
        }
        // Before P, no prompt is shown when the admin receiver is already active.
        if (deviceAdminActive) {
            return
        }
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent)
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, resources.getString(R.string.description))
        // Request code 111 marks the admin prompt; the usage access and overlay requests use 222
        // and 333.
        startActivityForResult(intent, 111)
    }

    private fun onHomeBackClicked(activity: AppPermissionsRequestActivity, view: View) {
        activity.onBackPressedDispatcher.onBackPressed()
    }

    private fun onCancelClicked(
        activity: AppPermissionsRequestActivity,
        view: View
    ) {
        activity.dialog?.dismiss()
    }

    /**
     * Dismisses the dialog, then opens the accessibility settings only when the service is not
     * already listed as enabled.
     */
    private fun onAgreeClicked(activity: AppPermissionsRequestActivity, view: View) {
        activity.dialog?.dismiss()
        // Each entry in ENABLED_ACCESSIBILITY_SERVICES has the form package name, slash, fully
        // qualified service class, so the entry is built the same way.
        var service =
            activity.packageName + "/com.calbevex.doubletap.shake.volume.AccessbilityTypingService"

        val accessibilityEnabled = try {
            Settings.Secure.getInt(
                activity.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED
            )
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
            // A missing setting counts as 0, so the service list is never read and the settings
            // screen opens.
            0
        }

        // The setting is a colon-separated list of components, and each entry is compared to
        // service ignoring case. For example, with "a/b.C:" + service, the second entry matches
        // and the search stops.
        var mStringColonSplitter = TextUtils.SimpleStringSplitter(':')
        var accessibilityFound = false
        if (accessibilityEnabled == 1) {
            val settingValue = Settings.Secure.getString(
                activity.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            )
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue)
                while (mStringColonSplitter.hasNext()) {
                    val accessibilityService = mStringColonSplitter.next()

                    if (accessibilityService.equals(service, true)) {
                        accessibilityFound = true
                        break
                    }
                }
            }
        }
        if (!accessibilityFound) {
            try {
                val accessibilityIntent =
                    Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
                accessibilityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // If no activity handles the action, ActivityNotFoundException skips the toast and
                // is swallowed, so the click then does nothing visible.
                activity.startActivity(accessibilityIntent)
                Toast.makeText(
                    activity,
                    activity.getString(R.string.req_access_perm),
                    Toast.LENGTH_SHORT
                ).show()
            } catch (anf: ActivityNotFoundException) {
            }
        }
    }

    private fun onUsageAccessClicked(
        activity: AppPermissionsRequestActivity,
        view: View
    ) {
        // When usage access already appears granted, the click does nothing.
        if (activity.usageAccessMissing) {
            activity.startActivityForResult(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 222)
        }
    }

    private fun onOverlayClicked(
        activity: AppPermissionsRequestActivity,
        view: View
    ) {
        // Overlay permission is a runtime setting only from M onwards; the package: URI opens this
        // app's own page in that settings screen.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.canDrawOverlays(activity)) {
            activity.startActivityForResult(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getApplicationContext().getPackageName())
                ), 333
            )
        }
    }

    fun refreshPermissionStatus() {
        try {
            // This is stored on every version, even though on P and later the first button shows
            // accessibility state rather than this value.
            deviceAdminActive = devicePolicyManager.isAdminActive(adminComponent)

            usageAccessMissing = try {
                val usageStatsManager =
                    getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
                // Usage access is inferred from data rather than checked directly. A query over
                // the last 3,600,000 ms (1000 * 60 * 60) that returns null or an empty list counts
                // as missing, even if access is granted but nothing was recorded in that hour.
                val currentTime = System.currentTimeMillis()
                val stats = usageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_BEST,
                    currentTime - 1000 * 60 * 60,
                    currentTime
                )
                stats == null || stats.isEmpty()
            } catch (e: SecurityException) {
                true
            }

            // One button shows accessibility state on P and later, and device admin state on
            // earlier versions.
            val tvDeviceAdmin = findViewCached(ViewIds.btn_device_admin) as? AppCompatTextView

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                var service =
                    packageName + "/com.calbevex.doubletap.shake.volume.AccessbilityTypingService"
                var accessibilityFound = false // this var to get if accessibility is enable of disable

                // Uses the same enabled-flag check and colon-separated list search as
                // onAgreeClicked, so the label and the Agree handler judge the service the same
                // way.
                val accessibilityEnabled = try {
                    Settings.Secure.getInt(
                        contentResolver,
                        Settings.Secure.ACCESSIBILITY_ENABLED
                    )
                } catch (e: Settings.SettingNotFoundException) {
                    e.printStackTrace()
                    0
                }
                var mStringColonSplitter = TextUtils.SimpleStringSplitter(':')
                if (accessibilityEnabled == 1) { // when accessibility enable get the service obe by Onee and start iterating
                    val settingValue = Settings.Secure.getString(
                        contentResolver,
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                    )
                    if (settingValue != null) {
                        mStringColonSplitter.setString(settingValue) // set the colon splitter as string
                        //iterating start
                        while (mStringColonSplitter.hasNext()) { // return true when this method has more element to return
                            val accessibilityService =
                                mStringColonSplitter.next()
                            if (accessibilityService.equals(
                                    service,
                                    true
                                )
                            ) { //ignoreCase true if case should be ignored when comparing chars, false otherwise.
                                accessibilityFound = true
                                break
                            }
                        }
                    }
                }
                if (accessibilityFound) tvDeviceAdmin?.let { markGranted(it) } else tvDeviceAdmin?.let { markPending(it) }

            } else {
                if (deviceAdminActive) {
                    tvDeviceAdmin?.let { markGranted(it) }
                } else {
                    tvDeviceAdmin?.let { markPending(it) }
                }
            }

            val tvUsageAccess = findViewCached(ViewIds.btn_usage_acces) as? AppCompatTextView
            // The label is inverted from the flag: usage access shows as done only when
            // usageAccessMissing is false.
            if (!usageAccessMissing) tvUsageAccess?.let { markGranted(it) } else tvUsageAccess?.let { markPending(it) }

            val layoutOverlay = findViewCached(ViewIds.ll_draw_overlay) as? LinearLayout
            // The overlay row is shown only on M and later; the block below runs only when the row
            // exists, and a hidden row's button is not relabelled.
            if (layoutOverlay?.apply {
                    visibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) View.VISIBLE else View.GONE
                } != null) {
                var overlayGranted = false

                if (layoutOverlay.visibility === View.VISIBLE) {
                    overlayGranted =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Settings.canDrawOverlays(
                            this
                        ) else true
                    val tvDrawOverlay = findViewCached(ViewIds.btn_draw_overlay) as? AppCompatTextView
                    if (overlayGranted) tvDrawOverlay?.let { markGranted(it) } else if (findViewCached(ViewIds.btn_usage_acces) != null) markPending(tvDrawOverlay!!)
                }
            }
        } catch (e: Exception) {
            // Any exception stops the rest of the pass, so labels not yet updated keep their
            // previous state; the error is only printed.
            e.printStackTrace()
        }
    }

    /**
     * A granted button is dimmed to half opacity with the done label; markPending restores full
     * opacity, so each refresh can switch a button either way.
     */
    private fun markGranted(tv: TextView) {
        tv.text = resources.getString(R.string.done_lable)
        tv.alpha = 0.5f
    }

    private fun markPending(tv: TextView) {
        tv.text = resources.getString(R.string.enable_now)
        tv.alpha = 1.0f
    }

    /**
     * Every lookup in this class goes through viewCache, so each id is normally searched with
     * findViewById only once per activity instance.
     */
    private inline fun findViewCached(viewId: Int): View? {
        return viewCache.getOrPut(viewId) { findViewById(viewId) }
    }
}
