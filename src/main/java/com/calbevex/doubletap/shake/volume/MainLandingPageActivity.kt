/*
 * Runs the home screen whose switches turn features on and off by writing booleans to the
 * DoubleTapScreenOnAndOff_Appz preferences and by starting or stopping the lock, unlock and volume
 * services. A switch handler first probes the accessibility or device-admin state, usage-stats
 * access and overlay permission. For a feature not yet unlocked, it records pendingFeature and
 * goes through showAdOrProceed, whose reward path or direct path ends in applyPendingAction. That
 * leads to requestPermissions, which uses pendingAction to pick the preferences to write and then
 * lets showAccessibilityDialog bring services and switches into line with them. Permission screens
 * come back through onActivityResult with request codes 111, 222 and 100, and each re-enters the
 * same flow.
 */
package com.calbevex.doubletap.shake.volume

import android.app.Activity
import android.app.Dialog
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageStatsManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import com.calbevex.doubletap.shake.volume.services.DoubleTapLockService
import com.calbevex.doubletap.shake.volume.services.DoubleTapUnLockService
import com.calbevex.doubletap.shake.volume.services.SelfAdminReceiver
import com.calbevex.doubletap.shake.volume.services.VolumeUnLockServiceOld

import app.ads.AdHelper
import app.ads.AdManager
import app.adconfig.ActivityRefreshLambda
import app.adconfig.AdUnavailableDialogLambda
import app.adconfig.BooleanIgnoreLambda
import app.adconfig.BooleanSwitchLambda
import app.adconfig.EmptyActionLambda
import app.adconfig.SensitivityChangeListener
import app.adconfig.ViewIds
import app.screen.shake.ShakePreferences

import common.utils.AppUtils
import common.extensions.showToast

import java.lang.ref.WeakReference

class MainLandingPageActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Back-press counter mirrored in the IS_APP_RATED_COUNT preference. onBackPressed reloads it
     * from preferences, keeps it within 0..5 and shows the rating dialog when it reads 5.
     */
    var ratedCount = 0
    /**
     * Assigned in onCreate together with adminComponent. isAccessibilityServiceEnabled (below P)
     * and onDisableAdminClicked both use these two fields, the first through non-null assertions,
     * so neither may run before onCreate assigns them.
     */
    private var devicePolicyManager: DevicePolicyManager? = null
    private var adminComponent: ComponentName? = null
    /**
     * Written only by isAccessibilityServiceEnabled. On P and later it holds whether this
     * package's accessibility service is enabled; below P it holds whether this app is an active
     * device admin. Handlers call that method and ignore its return value just to refresh this
     * field.
     */
    private var isAdminActive = false
    /**
     * Refreshed by every permission probe. showWarningDialog reads the value left by whichever
     * probe ran before it instead of querying again.
     */
    private var usageAccessDenied = false
    /**
     * Built once by showCommonDialog and then kept. Later calls only show it again, so its buttons
     * keep the listeners attached at the first build.
     */
    private var common_dialog: Dialog? = null
    /**
     * This flag and the other four unlocked flags (shortcut, shake on, shake lock, volume) are set
     * only in this instance, mostly by applyPendingAction once the ad or ad-free path completes.
     * They are plain fields, not preferences, so a recreated activity sends each feature through
     * the ad gate again.
     */
    private var screenOnUnlocked = false
    private var shortcutUnlocked = false
    /**
     * Chooses what the next applyPendingAction call completes: 1 comes from the screen_on switch,
     * 2 from the shortcut row, 3 from the uninstall row, 4 from shake_on, 5 from shake and 6 from
     * volume_unlock. Any other value does nothing there. It is never reset, so it keeps the last
     * feature that asked.
     */
    var pendingFeature = 0
    private var shakeOnUnlocked = false
    private var shakeLockUnlocked = false
    private var volumeUnlocked = false
    private var warningDialogBuilder: AlertDialog.Builder? = null
    /**
     * Shared by showAccessibilityDialog and showAutoStartDialog. Each dismisses whatever dialog
     * this field holds and stores its own new one. All four of their button handlers dismiss
     * through this field, so only the most recently built of the two dialogs is tracked.
     */
    private var accessibilityDialog: Dialog? = null
    /**
     * Selects which preferences requestPermissions writes; the mapping is documented there. -1
     * means none. It is restored to -1 after those writes and by resetSwitches.
     */
    private var pendingAction = -1
    /**
     * Backs findviewCached. Entries are keyed by view id and are never cleared.
     */
    private val viewCache = mutableMapOf<Int, View?>()
    var uninstallUnlocked = false
    /**
     * The sensitivity seek bar spans maxSensitivity minus minSensitivity in steps of stepSize:
     * (350 - 100) / 1 gives a maximum of 250. onCreate maps the stored sensitivity onto that
     * range.
     */
    val stepSize = 1
    private val maxSensitivity = 350
    val minSensitivity = 100

    /**
     * The handlers below live in the companion and take the activity as a parameter. Because they
     * belong to the same class, they can still read and write its private fields, which is how
     * they share pendingFeature, pendingAction and the probe results with the instance methods.
     */
    companion object {
        /**
         * Shows the loading overlay. It then shows a cached rewarded ad, but only if ads are
         * enabled both by the show_ads_status preference and by the Remote Config string showAds
         * equalling T in any case. Without a cached ad it asks AdManager.loadRewardedAd to fetch
         * one, passing the three callback objects and true; onCreate's preload passes other
         * callbacks and false. With ads disabled, it invokes the loading and pending-action
         * callbacks directly instead.
         */
        private fun showRewardAd(activity: MainLandingPageActivity) {
            activity.setLoadingVisible(true)

            val application = activity.applicationContext as DoubleTapShakeVolumeScreenOnOffApplication
            // The activity parameter holds a strong reference for the whole call, so get()!! on
            // this weak reference cannot see null inside this method.
            val activityWeakReference = WeakReference<Activity>(activity)

            val applyPendingActionCallback = ActivityRefreshLambda(activity)
            val setLoadingVisibleCallback = BooleanSwitchLambda(activity)
            val showAdsNotAvailableDialogCallback = AdUnavailableDialogLambda(activity)

            val showAdsStatus = application.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE)
                    .getBoolean("show_ads_status", false)
            val showAdsRemote = FirebaseRemoteConfig.getInstance().getString("showAds").equals("T", ignoreCase = true)
            if (showAdsStatus && showAdsRemote) {
                val ad = AdManager.admobRewardedAd
                if (ad != null) {
                    setLoadingVisibleCallback(false)
                    // Reset before show. The reward callback handed to show is
                    // AdManager::onRewardEarned.
                    AdManager.rewardEarned = false
                    ad.show(activityWeakReference.get()!!, AdManager::onRewardEarned)
                    // The event is logged when show is called, not when a reward arrives.
                    AdHelper.logFirebaseEvents(
                        "admob_reward_ad_show",
                        AdHelper.buildRewardEventName("home_screen_reward_ad_show", true, "admob")
                    )
                } else {
                    AdManager.loadRewardedAd("home_screen_reward_ad_show", activityWeakReference,
                        applyPendingActionCallback,
                        setLoadingVisibleCallback,
                        showAdsNotAvailableDialogCallback, true)
                }
            } else {
                // With ads off, no ad is shown and the same two callback objects are invoked right
                // away.
                setLoadingVisibleCallback(false)
                applyPendingActionCallback()
            }
        }

        /**
         * Handles the rating dialog's quit button: it dismisses the dialog, advances ratedCount,
         * saves it and finishes the activity. It is reached only when the count read 5, so the
         * increment to 6 wraps to 0. The next five back presses then finish normally, and the
         * sixth shows the dialog again.
         */
        private fun onRateLaterClicked(customDialog: Dialog, activity: MainLandingPageActivity, v: View) {
            customDialog.dismiss()
            if (++activity.ratedCount > 5) {
                activity.ratedCount = 0
            }
            val editor =
                    activity.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
            editor.putInt("IS_APP_RATED_COUNT", activity.ratedCount)
            editor.commit()
            activity.finish()
        }

        /**
         * Opens the store listing through an ACTION_VIEW intent, then records IS_APP_RATED so
         * onBackPressed stops offering the dialog. The count is left at 5, so every later back
         * press with the app rated finishes at once. The activity itself is not finished here;
         * only the dialog is dismissed.
         */
        private fun onRateClicked(activity: MainLandingPageActivity, customDialog: Dialog, v: View) {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse("https://play.google.com/store/apps/details?id=com.calbevex.doubletap.shake.volume&hl=en")
            activity.startActivity(i)

            val editor =
                    activity.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
            editor.putBoolean("IS_APP_RATED", true)
            editor.commit()
            customDialog.dismiss()
        }

        /**
         * On P and later, it opens accessibility settings only when this package's service is
         * absent from the enabled list; otherwise it shows the manadatory_perm toast. Below P it
         * opens the settings every time. If no settings activity exists, the
         * ActivityNotFoundException is swallowed and nothing is shown.
         */
        private fun onAccessibilityRowClicked(activity: MainLandingPageActivity, it: View) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Entries in the enabled list have the form package/class and are compared
                // ignoring case. For a setting value of a/x:b/y, the splitter yields a/x and then
                // b/y.
                val service: String =
                        activity.packageName + "/" + "com.calbevex.doubletap.shake.volume.AccessbilityTypingService"
                // Stays 0 when ACCESSIBILITY_ENABLED is absent, which the code treats as
                // accessibility switched off, so the list is never read.
                var accessibilityEnabled = 0
                try {
                    accessibilityEnabled = Settings.Secure.getInt(
                            activity.contentResolver,
                            Settings.Secure.ACCESSIBILITY_ENABLED
                    )
                } catch (e: Settings.SettingNotFoundException) {
                    e.printStackTrace()
                }
                val mStringColonSplitter =
                        TextUtils.SimpleStringSplitter(':')
                var isAccessibilityEnabled = false
                if (accessibilityEnabled == 1) {
                    val settingValue: String? = Settings.Secure.getString(
                            activity.contentResolver,
                            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                    )
                    if (settingValue != null) {
                        mStringColonSplitter.setString(settingValue)
                        while (mStringColonSplitter.hasNext()) {
                            val accessibilityService: String = mStringColonSplitter.next()
                            if (accessibilityService.equals(
                                            service,
                                            ignoreCase = true
                                    )
                            ) {
                                isAccessibilityEnabled = true
                                break
                            }
                        }
                    }
                }
                if (!isAccessibilityEnabled) {
                    try {
                        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                        Toast.makeText(
                                activity,
                                activity.getString(R.string.req_access_perm),
                                Toast.LENGTH_SHORT
                        ).show()
                    } catch (e: ActivityNotFoundException) {
                    }

                } else {
                    Toast.makeText(
                            activity,
                            activity.getString(R.string.manadatory_perm),
                            Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                try {
                    val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    Toast.makeText(
                            activity,
                            activity.getString(R.string.req_access_perm),
                            Toast.LENGTH_SHORT
                    ).show()
                } catch (e: ActivityNotFoundException) {
                }

            }
        }

        /**
         * When checked and every permission is present, it records pendingFeature 1. It then
         * either shows the warning that leads to action 2 (lock plus unlock) or, while still
         * locked behind the ad gate, unchecks the switch and calls showAdOrProceed. When
         * unchecked, it clears IS_UNLOCK_SERVICE_ENABLED and stops the unlock service unless shake
         * screen on still needs it.
         */
        private fun onScreenOnSwitchChanged(activity: MainLandingPageActivity, buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                // Called only for its side effect of refreshing isAdminActive.
                activity.isAccessibilityServiceEnabled()
                var usageDenied = true
                try {
                    val usm =
                            (activity.getSystemService(Context.USAGE_STATS_SERVICE)) as UsageStatsManager
                    // The query window is the last hour: 1000 * 60 * 60 = 3,600,000 ms before now.
                    val time = System.currentTimeMillis()
                    val stats =
                            usm.queryUsageStats(
                                    UsageStatsManager.INTERVAL_BEST,
                                    time - 1000 * 60 * 60,
                                    time
                            )
                    // A null or empty result counts as usage access not granted. A
                    // SecurityException skips this line and leaves the default of true.
                    usageDenied = stats.isNullOrEmpty()
                } catch (ignored: SecurityException) {
                }

                // usageAccessDenied takes the value of usageDenied, so it is true when the query came
                // back empty or threw. requestPermissions and showWarningDialog read it that way
                // and open usage-access settings when it is true.
                activity.usageAccessDenied = usageDenied
                // checkOverlayPermission is evaluated last and only when the first two checks
                // pass. When it fails, it resets every gesture switch before
                // startPermissionRequest runs.
                if (activity.isAdminActive && !usageDenied && activity.checkOverlayPermission()) {
                    activity.pendingFeature = 1 // Double Tap to Screen On ad

                    if (activity.screenOnUnlocked) {
                        activity.showWarningDialog(2)
                    } else {
                        // Unchecking fires this handler again with false, which clears
                        // IS_UNLOCK_SERVICE_ENABLED. The switch comes back on only when the later
                        // flow writes that preference and showAccessibilityDialog syncs the switch
                        // from it.
                        activity.findViewById<SwitchCompat>(ViewIds.screen_on_switch)?.isChecked = false
                        activity.showAdOrProceed()
                    }
                } else {
                    // pendingAction is not set on this path, so the request-code 100 result runs
                    // requestPermissions with whatever value it already holds.
                    activity.startPermissionRequest()
                }
            } else {
                val editor =
                        activity.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                editor.putBoolean("IS_UNLOCK_SERVICE_ENABLED", false)
                editor.commit()

                // DoubleTapUnLockService serves both this feature and shake screen on, so it is
                // stopped only when SHAKE_SCREEN_ON_STATUS is also off.
                if (!activity
                        .getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE)
                        .getBoolean("SHAKE_SCREEN_ON_STATUS", false)
                ) {
                    activity.stopUnlockService()
                }
            }
        }

        /**
         * Stores DISPLAY_NOTIFICATION. Only while the screen_off switch is on, it also sends the
         * lock service a command with the stopforeground action and the new state as the text true
         * or false in the status extra. onCreate hides the row from O on but attaches this
         * listener on every version.
         */
        private fun onNotificationSwitchChanged(activity: MainLandingPageActivity, buttonView: CompoundButton, isChecked: Boolean) {
            val editor =
                    activity.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
            editor.putBoolean("DISPLAY_NOTIFICATION", isChecked)
            editor.commit()
            val screenOffSwitch = activity.findViewById<SwitchCompat>(ViewIds.screen_off_switch)
            if (screenOffSwitch != null && screenOffSwitch.isChecked) {
                val intent = Intent(activity, DoubleTapLockService::class.java)
                intent.action = "com.calbevex.doubletap.shake.volume.stopforeground"
                intent.putExtra("status", isChecked.toString())
                activity.startService(intent)
            }
        }

        /**
         * This feature has no ad gate: pendingAction 1 is set on both paths, so the request-code
         * 100 result can still finish the flow. Unchecking clears both the tap and unlock
         * preferences and unchecks the screen_on switch, which then runs that switch's own off
         * handler.
         */
        private fun onScreenOffSwitchChanged(activity: MainLandingPageActivity, buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                activity.isAccessibilityServiceEnabled()
                var usageDenied = true
                try {
                    val usm =
                            (activity.getSystemService(Context.USAGE_STATS_SERVICE)) as UsageStatsManager
                    val time = System.currentTimeMillis()
                    val stats =
                            usm.queryUsageStats(
                                    UsageStatsManager.INTERVAL_BEST,
                                    time - 1000 * 60 * 60,
                                    time
                            )
                    usageDenied = stats.isNullOrEmpty()
                } catch (ignored: SecurityException) {
                }

                activity.usageAccessDenied = usageDenied
                if (activity.isAdminActive && !usageDenied && activity.checkOverlayPermission()) {
                    // With every permission present, requestPermissions runs at once, writes
                    // IS_TAP_SERVICE_ENABLED and syncs the switch back to on.
                    activity.pendingAction = 1
                    activity.requestPermissions()
                } else {
                    // Kept for the permissions screen's result (100), which goes on from here.
                    activity.pendingAction = 1
                    activity.startPermissionRequest()
                }
            } else {
                // The tap service is shared with shake lock, and the unlock service with shake
                // screen on. Each service is stopped below only when its other user is off too.
                var editor =
                        activity.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                editor.putBoolean("IS_TAP_SERVICE_ENABLED", false)
                editor.commit()
                editor =
                        activity.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                editor.putBoolean("IS_UNLOCK_SERVICE_ENABLED", false)
                editor.commit()
                activity.findViewById<SwitchCompat>(ViewIds.screen_on_switch)?.isChecked = false

                if (!activity
                        .getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE)
                        .getBoolean("SHAKE_SCREEN_ON_STATUS", false)
                ) {
                    activity.stopUnlockService()
                }
                if (!activity
                        .getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE)
                        .getBoolean("SHAKE_LOCK_STATUS", false)
                ) {
                    activity.stopTapService()
                }
            }
        }

        /**
         * This is the parent shake switch. Once unlocked, it goes straight to requestPermissions
         * with action 3; otherwise it is unchecked and sent through the ad gate with
         * pendingFeature 5. Turning it off clears all three shake preferences and unchecks both
         * child shake switches.
         */
        private fun onShakeSwitchChanged(activity: MainLandingPageActivity, buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                activity.isAccessibilityServiceEnabled()
                var usageDenied = true
                try {
                    val usm =
                            (activity.getSystemService(Context.USAGE_STATS_SERVICE)) as UsageStatsManager
                    val time = System.currentTimeMillis()
                    val stats =
                            usm.queryUsageStats(
                                    UsageStatsManager.INTERVAL_BEST,
                                    time - 1000 * 60 * 60,
                                    time
                            )
                    usageDenied = stats.isNullOrEmpty()
                } catch (ignored: SecurityException) {
                }

                activity.usageAccessDenied = usageDenied
                if (activity.isAdminActive && !usageDenied && activity.checkOverlayPermission()) {
                    activity.pendingFeature = 5 // Shake to Lock ad

                    if (activity.shakeLockUnlocked) {
                        activity.pendingAction = 3
                        activity.requestPermissions()
                    } else {
                        activity.findViewById<SwitchCompat>(ViewIds.shake_switch)?.isChecked = false
                        activity.showAdOrProceed()
                    }
                } else {
                    activity.startPermissionRequest()
                }
            } else {
                var editor =
                        activity.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                editor.putBoolean("SHAKE_LOCK_STATUS", false)
                editor.commit()
                editor =
                        activity.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                editor.putBoolean("SHAKE_SCREEN_ON_STATUS", false)
                editor.commit()
                editor =
                        activity.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                editor.putBoolean("SHAKE_LOCK_SCREEN_ON_STATUS", false)
                editor.commit()
                // These unchecks fire the child switches' off handlers, which repeat the writes
                // above and may stop the unlock service.
                activity.findViewById<SwitchCompat>(ViewIds.shake_on_switch)?.isChecked = false
                activity.findViewById<SwitchCompat>(ViewIds.shake_lock_on_switch)?.isChecked = false
                // When double-tap screen on is also off, the unlock service is stopped and the
                // screen_on switch unchecked. The block below does the same for the tap service
                // and the screen_off switch when double-tap lock is off.
                if (!activity
                        .getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE)
                        .getBoolean("IS_UNLOCK_SERVICE_ENABLED", false)
                ) {
                    activity.stopUnlockService()
                    activity.findViewById<SwitchCompat>(ViewIds.screen_on_switch)?.isChecked = false
                }
                if (!activity
                        .getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE)
                        .getBoolean("IS_TAP_SERVICE_ENABLED", false)
                ) {
                    activity.stopTapService()
                    activity.findViewById<SwitchCompat>(ViewIds.screen_off_switch)?.isChecked = false
                }
            }
        }

        /**
         * Uses the same gate as the screen_on handler but with pendingFeature 4. Once unlocked,
         * the warning dialog leads to pendingAction 4, which turns on shake lock and shake screen
         * on together and clears shake lock-screen-on.
         */
        private fun onShakeOnSwitchChanged(activity: MainLandingPageActivity, buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                activity.isAccessibilityServiceEnabled()
                var usageDenied = true
                try {
                    val usm =
                            (activity.getSystemService(Context.USAGE_STATS_SERVICE)) as UsageStatsManager
                    val time = System.currentTimeMillis()
                    val stats =
                            usm.queryUsageStats(
                                    UsageStatsManager.INTERVAL_BEST,
                                    time - 1000 * 60 * 60,
                                    time
                            )
                    usageDenied = stats.isNullOrEmpty()
                } catch (ignored: SecurityException) {
                }

                activity.usageAccessDenied = usageDenied
                if (activity.isAdminActive && !usageDenied && activity.checkOverlayPermission()) {
                    activity.pendingFeature = 4 // Shake to Screen On ad

                    if (activity.shakeOnUnlocked) {
                        activity.showWarningDialog(4)
                    } else {
                        activity.findViewById<SwitchCompat>(ViewIds.shake_on_switch)?.isChecked = false
                        activity.showAdOrProceed()
                    }
                } else {
                    activity.startPermissionRequest()
                }
            } else {
                val editor =
                        activity.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                editor.putBoolean("SHAKE_SCREEN_ON_STATUS", false)
                editor.commit()
                if (!activity
                        .getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE)
                        .getBoolean("IS_UNLOCK_SERVICE_ENABLED", false)
                ) {
                    activity.stopUnlockService()
                }
            }
        }

        /**
         * Has no ad gate. pendingAction 5 is set before either path, so requestPermissions,
         * whether called directly or after the permissions screen, turns on shake lock with shake
         * lock-screen-on and clears shake screen on.
         */
        private fun onShakeLockOnSwitchChanged(activity: MainLandingPageActivity, buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                activity.isAccessibilityServiceEnabled()
                var usageDenied = true
                try {
                    val usm =
                            (activity.getSystemService(Context.USAGE_STATS_SERVICE)) as UsageStatsManager
                    val time = System.currentTimeMillis()
                    val stats =
                            usm.queryUsageStats(
                                    UsageStatsManager.INTERVAL_BEST,
                                    time - 1000 * 60 * 60,
                                    time
                            )
                    usageDenied = stats.isNullOrEmpty()
                } catch (ignored: SecurityException) {
                }

                activity.usageAccessDenied = usageDenied
                if (activity.isAdminActive && !usageDenied && activity.checkOverlayPermission()) {
                    activity.pendingAction = 5
                    activity.requestPermissions()
                } else {
                    activity.pendingAction = 5
                    activity.startPermissionRequest()
                }
            } else {
                val editor =
                        activity.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                editor.putBoolean("SHAKE_LOCK_SCREEN_ON_STATUS", false)
                editor.commit()
                // Only IS_UNLOCK_SERVICE_ENABLED is consulted before the unlock service is stopped
                // here.
                if (!activity
                        .getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE)
                        .getBoolean("IS_UNLOCK_SERVICE_ENABLED", false)
                ) {
                    activity.stopUnlockService()
                }
            }
        }

        /**
         * Runs no permission probe. Checking either enables the feature at once when
         * volumeUnlocked is set, or unchecks the switch and goes through the ad gate with
         * pendingFeature 6. Unchecking writes VOLUME_LOCK_SCREEN_ON_STATUS false and sends the
         * volume service its stop command.
         */
        private fun onVolumeUnlockSwitchChanged(activity: MainLandingPageActivity, buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                activity.pendingFeature = 6 // Volume Unlock ad

                if (activity.volumeUnlocked) {
                    activity.enableVolumeLock()
                } else {
                    activity.findViewById<SwitchCompat>(ViewIds.volume_unlock_switch)?.isChecked = false
                    activity.showAdOrProceed()
                }
            } else {
                val editor =
                        activity.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                editor.putBoolean("VOLUME_LOCK_SCREEN_ON_STATUS", false)
                editor.commit()
                activity.stopVolumeService()
            }
        }

        /**
         * Dismisses whichever dialog accessibilityDialog holds. The field is assigned before the
         * dialog is shown, so the assertion holds while its buttons can be tapped.
         */
        private fun onAccessibilityDialogCancel(activity: MainLandingPageActivity, v: View) {
            activity.accessibilityDialog!!.dismiss()
        }

        /**
         * Opens accessibility settings, then dismisses the dialog whether or not a settings screen
         * was found.
         */
        private fun onAccessibilityDialogEnable(activity: MainLandingPageActivity, view: View) {
            try {
                val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                Toast.makeText(
                        activity,
                        activity.getString(R.string.req_access_perm),
                        Toast.LENGTH_SHORT
                ).show()
            } catch (ae: ActivityNotFoundException) {
            }
            activity.accessibilityDialog!!.dismiss()
        }

        private fun onAutoStartDialogCancel(activity: MainLandingPageActivity, v: View) {
            activity.accessibilityDialog!!.dismiss()
        }

        /**
         * Writes IS_IN_APP_SETTINGS_SHOWN_AUTO_START before anything else, so
         * showAccessibilityDialog will not offer this dialog again even if no screen launches; the
         * settings row in onClick still can. It targets a per-manufacturer settings activity
         * chosen by Build.MANUFACTURER and starts it only if at least one activity resolves. Any
         * exception is swallowed, and the dialog is dismissed in every case.
         */
        private fun onAutoStartClicked(activity: MainLandingPageActivity, v: View) {
            try {
                val editor =
                        activity.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                editor.putBoolean("IS_IN_APP_SETTINGS_SHOWN_AUTO_START", true)
                editor.commit()
                val intent = Intent()
                val manufacturer = Build.MANUFACTURER
                // Matching ignores case. A manufacturer that matches no branch leaves the intent
                // with neither a component nor an action.
                when {
                    "xiaomi".equals(manufacturer, ignoreCase = true) -> intent.component =
                            ComponentName(
                                    "com.miui.securitycenter",
                                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
                            )
                    "oppo".equals(manufacturer, ignoreCase = true) -> intent.component =
                            ComponentName(
                                    "com.coloros.safecenter",
                                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                            )
                    "vivo".equals(manufacturer, ignoreCase = true) -> intent.component =
                            ComponentName(
                                    "com.vivo.permissionmanager",
                                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                            )
                    "Letv".equals(manufacturer, ignoreCase = true) -> intent.component =
                            ComponentName(
                                    "com.letv.android.letvsafe",
                                    "com.letv.android.letvsafe.AutobootManageActivity"
                            )
                    "Honor".equals(manufacturer, ignoreCase = true) -> intent.component =
                            ComponentName(
                                    "com.huawei.systemmanager",
                                    "com.huawei.systemmanager.optimize.process.ProtectActivity"
                            )
                }
                // Resolving first means startActivity is tried only for a target that the package
                // manager actually finds on this device.
                val list: List<ResolveInfo> =
                        activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                if (list.size > 0) {
                    activity.startActivity(intent)
                }
            } catch (ignored: Exception) {
            }

            activity.accessibilityDialog!!.dismiss()
        }

        private fun onCommonDialogCancel(activity: MainLandingPageActivity, v: View) {
            activity.common_dialog?.dismiss()
        }

        /**
         * Reachable only from the dialog that showCommonDialog builds below P. It removes this app
         * as device admin, resets the shake settings and unchecks all six feature switches, each
         * of which runs its off handler. It then writes the volume preference off, sends stop
         * requests to the three services and calls showCommonDialog again. That call opens the
         * uninstall screen if the admin check now fails, or shows the same dialog again if it
         * still passes.
         */
        private fun onDisableAdminClicked(activity: MainLandingPageActivity, v: View) {
            if (activity.devicePolicyManager != null) {
                // removeActiveAdmin needs the adminComponent that onCreate assigns.
                activity.devicePolicyManager!!.removeActiveAdmin(activity.adminComponent!!)
            }
            Toast.makeText(
                    activity.applicationContext,
                    activity.resources.getString(R.string.disableadmin),
                    Toast.LENGTH_SHORT
            ).show()
            // The same reset that resetSwitches performs first.
            ShakePreferences.resetShakeSettings(activity)
            activity.findViewById<SwitchCompat>(ViewIds.screen_on_switch)?.isChecked = false
            activity.findViewById<SwitchCompat>(ViewIds.screen_off_switch)?.isChecked = false
            activity.findViewById<SwitchCompat>(ViewIds.shake_on_switch)?.isChecked = false
            activity.findViewById<SwitchCompat>(ViewIds.shake_lock_on_switch)?.isChecked = false
            activity.findViewById<SwitchCompat>(ViewIds.shake_switch)?.isChecked = false
            activity.findViewById<SwitchCompat>(ViewIds.volume_unlock_switch)?.isChecked = false
            var editor =
                    activity.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
            editor.putBoolean("VOLUME_LOCK_SCREEN_ON_STATUS", false)
            editor.commit()
            activity.stopVolumeService()
            activity.stopTapService()
            activity.stopUnlockService()
            activity.common_dialog?.dismiss()
            activity.showCommonDialog()
        }

        /**
         * Writes STATUS_WARNING_DIALOG false, so later showWarningDialog calls skip the dialog,
         * then repeats the permission probe. With everything granted, it stores featureType (2 or
         * 4 at the shown call sites) as pendingAction and calls requestPermissions. Otherwise it
         * opens the permissions screen with pendingAction left unchanged, so the request-code 100
         * result applies whatever value is there; -1 writes nothing.
         */
        private fun onWarningOkClicked(activity: MainLandingPageActivity, featureType: Int, dialog: DialogInterface, which: Int) {
            dialog.cancel()
            val editor =
                    activity.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
            editor.putBoolean("STATUS_WARNING_DIALOG", false)
            editor.commit()
            activity.isAccessibilityServiceEnabled()
            var usageDenied = true
            try {
                val usm =
                        (activity.getSystemService(Context.USAGE_STATS_SERVICE)) as UsageStatsManager
                val time = System.currentTimeMillis()
                val stats =
                        usm.queryUsageStats(
                                UsageStatsManager.INTERVAL_BEST,
                                time - 1000 * 60 * 60,
                                time
                        )
                usageDenied = stats.isNullOrEmpty()
            } catch (ignored: SecurityException) {
            }

            activity.usageAccessDenied = usageDenied
            if (activity.isAdminActive && !usageDenied && activity.checkOverlayPermission()) {
                activity.pendingAction = featureType
                activity.requestPermissions()
            } else {
                activity.startPermissionRequest()
            }
        }

        private fun onWarningCancelClicked(activity: MainLandingPageActivity, featureType: Int, dialog: DialogInterface, which: Int) {
            dialog.cancel()
            // The switch of the feature that was warned about: 4 shake to screen on, else double tap.
            activity.findViewById<SwitchCompat>(if (featureType == 4) ViewIds.shake_on_switch else ViewIds.screen_on_switch)?.isChecked = false
        }
    }

    /**
     * Refreshes isAdminActive and usageAccessDenied. It launches the add-device-admin screen (111)
     * when the first is false and the usage-access screen (222) when the second is true. Only when
     * both are satisfied does it write the preferences for pendingAction, probe again, and then
     * either sync services and switches through showAccessibilityDialog or reset everything.
     */
    private fun requestPermissions() {
        isAccessibilityServiceEnabled()
        var usageDenied = true
        try {
            val usm =
                    (getSystemService(Context.USAGE_STATS_SERVICE)) as UsageStatsManager
            val time = System.currentTimeMillis()
            val stats =
                    usm.queryUsageStats(
                            UsageStatsManager.INTERVAL_BEST,
                            time - 1000 * 60 * 60,
                            time
                    )
            usageDenied = stats.isNullOrEmpty()
        } catch (ignored: SecurityException) {
        }

        usageAccessDenied = usageDenied
        if (!isAdminActive) {
            // EXTRA_ADD_EXPLANATION supplies the description string that the system's admin prompt
            // displays.
            val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent)
            intent.putExtra(
                    DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    resources.getString(R.string.description)
            )
            startActivityForResult(intent, 111)
        }
        // Both screens can launch in one call. The 111 and 222 results each call this method
        // again, and it re-probes before deciding anything.
        if (usageAccessDenied) {
            startActivityForResult(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 222)
        }
        if (isAdminActive && !usageAccessDenied) {
            // pendingAction picks which flags turn on: 1 the double-tap lock, 2 lock plus unlock,
            // 3 shake lock, 4 shake lock plus shake screen-on, 5 shake lock plus shake
            // lock-screen-on. Cases 4 and 5 each clear the other's flag, so this path never leaves
            // both on, and they count as shake lock unlocked, so the switch sync below does not
            // send the shake switch through its ad gate again. -1 or any other value writes nothing.
            when (pendingAction) {
                2 -> {
                    run {
                        val editor =
                                getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                        editor.putBoolean("IS_TAP_SERVICE_ENABLED", true)
                        editor.commit()
                    }
                    val editor =
                            getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                    editor.putBoolean("IS_UNLOCK_SERVICE_ENABLED", true)
                    editor.commit()
                }
                1 -> {
                    val editor =
                            getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                    editor.putBoolean("IS_TAP_SERVICE_ENABLED", true)
                    editor.commit()
                }
                3 -> {
                    val editor =
                            getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                    editor.putBoolean("SHAKE_LOCK_STATUS", true)
                    editor.commit()
                }
                4 -> {
                    shakeLockUnlocked = true
                    run {
                        val editor =
                                getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                        editor.putBoolean("SHAKE_LOCK_STATUS", true)
                        editor.commit()
                    }
                    run {
                        val editor =
                                getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                        editor.putBoolean("SHAKE_SCREEN_ON_STATUS", true)
                        editor.commit()
                    }
                    val editor =
                            getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                    editor.putBoolean("SHAKE_LOCK_SCREEN_ON_STATUS", false)
                    editor.commit()
                }
                5 -> {
                    shakeLockUnlocked = true
                    run {
                        val editor =
                                getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                        editor.putBoolean("SHAKE_LOCK_STATUS", true)
                        editor.commit()
                    }
                    run {
                        val editor =
                                getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                        editor.putBoolean("SHAKE_LOCK_SCREEN_ON_STATUS", true)
                        editor.commit()
                    }
                    val editor =
                            getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                    editor.putBoolean("SHAKE_SCREEN_ON_STATUS", false)
                    editor.commit()
                }
            }
            // The second probe runs after the writes. A permission revoked since the first probe
            // sends the flow to resetSwitches instead of the sync.
            val isAccessibilitySet: Boolean = isAccessibilityServiceEnabled()
            var isUsageDenied = true
            try {
                val usageStatsManager =
                        (getSystemService(Context.USAGE_STATS_SERVICE)) as UsageStatsManager
                val beginTime =
                        System.currentTimeMillis()
                val usageEvents =
                        usageStatsManager.queryUsageStats(
                                UsageStatsManager.INTERVAL_BEST,
                                beginTime - 1000 * 60 * 60,
                                beginTime
                        )
                isUsageDenied = usageEvents.isNullOrEmpty()
            } catch (ex: SecurityException) {
            }

            if (isAccessibilitySet && !isUsageDenied) {
                showAccessibilityDialog()
            } else {
                resetSwitches()
            }
            // Cleared after either outcome, so a later result callback does not repeat these
            // writes.
            pendingAction = -1
        }
    }

    /**
     * On O and later it sends a lockshortcut broadcast. When the launcher supports pinning, it
     * requests a pinned shortcut with id 1001 that opens LockShortCutActivity; a launcher without
     * pinning gets the pinned_shortcut_warning toast, and a null ShortcutManager gets nothing.
     * Earlier versions use the INSTALL_SHORTCUT broadcast instead.
     */
    fun createShortcut() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val shortcutManager =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) getSystemService(ShortcutManager::class.java) else null

            val intent = Intent()
            intent.action = "lockshortcut"
            this@MainLandingPageActivity.sendBroadcast(intent)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val intent = Intent(this, LockShortCutActivity::class.java)
                intent.action = "android.intent.action.MAIN"

                if (shortcutManager != null) {
                    if (shortcutManager.isRequestPinShortcutSupported) {
                        // Build shortcut info
                        val pinShortcutInfo =
                                ShortcutInfo.Builder(this@MainLandingPageActivity, "1001")
                                        .setShortLabel(this@MainLandingPageActivity.getString(R.string.short_cut_label_off))
                                        .setLongLabel(this@MainLandingPageActivity.resources.getString(R.string.app_name))
                                        .setIcon(Icon.createWithResource(this, R.drawable.ic_shotcut))
                                        .setIntent(intent)
                                        .build()

                        // Use the shortcut manager to request pinning the shortcut
                        shortcutManager.requestPinShortcut(pinShortcutInfo, null)
                    } else {
                        Toast.makeText(
                                this@MainLandingPageActivity,
                                this@MainLandingPageActivity.getString(R.string.pinned_shortcut_warning),
                                Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        } else {
            // Below O the request is a broadcast carrying the target intent, the
            // short_cut_label_off label and the icon resource as extras.
            val shortcut_intent = Intent(applicationContext, LockShortCutActivity::class.java)
            shortcut_intent.action = "android.intent.action.MAIN"
            val intent = Intent()
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut_intent)
            intent.putExtra(
                    Intent.EXTRA_SHORTCUT_NAME,
                    this@MainLandingPageActivity.getString(R.string.short_cut_label_off)
            )
            val iconResource =
                    Intent.ShortcutIconResource.fromContext(
                            applicationContext,
                            R.drawable.ic_shotcut
                    )
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource)
            intent.action = "com.android.launcher.action.INSTALL_SHORTCUT"
            applicationContext.sendBroadcast(intent)
        }

    }

    /**
     * Upper-cases only the first character. lock becomes Lock, and Lock is returned unchanged.
     * 1abc stays 1abc because toUpperCase leaves digits as they are. An empty string gives an
     * empty string.
     */
    fun capitalizeFirst(original: String): String {
        return try {
            if (original.isEmpty()) {
                ""
            } else if (Character.isUpperCase(original[0])) {
                original
            } else Character.toUpperCase(original[0]) + original.substring(1)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * On P and later, reports whether this package's accessibility service appears in the enabled
     * list while accessibility is switched on. Below P it reports instead whether this app is an
     * active device admin. The result is also stored in isAdminActive, which is why several
     * callers invoke it and discard the return value.
     */
    private fun isAccessibilityServiceEnabled(): Boolean {
        var isAccessibilitySet = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val service: String =
                    packageName + "/" + "com.calbevex.doubletap.shake.volume.AccessbilityTypingService"
            var accessibilityEnabled = 0
            try {
                accessibilityEnabled = Settings.Secure.getInt(
                        contentResolver,
                        Settings.Secure.ACCESSIBILITY_ENABLED
                )
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
            }
            val mStringColonSplitter =
                    TextUtils.SimpleStringSplitter(':')
            if (accessibilityEnabled == 1) {
                val settingValue: String? = Settings.Secure.getString(
                        contentResolver,
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                )
                if (settingValue != null) {
                    mStringColonSplitter.setString(settingValue)
                    while (mStringColonSplitter.hasNext()) {
                        val accessibilityService: String = mStringColonSplitter.next()
                        if (accessibilityService.equals(service, ignoreCase = true)) {
                            isAccessibilitySet = true
                            break
                        }
                    }
                }
            }
        } else {
            // Below P this asserts devicePolicyManager and adminComponent, so it must not run
            // before onCreate assigns them.
            isAccessibilitySet = devicePolicyManager!!.isAdminActive(adminComponent!!)
        }
        isAdminActive = isAccessibilitySet
        return isAccessibilitySet
    }

    /**
     * Before M, drawing overlays needs no grant, and this returns true. When the grant is missing,
     * it also resets every gesture switch. Callers place it last in their && chains, so that reset
     * happens only after the other checks have passed.
     */
    private fun checkOverlayPermission(): Boolean {
        var canDrawOverlays = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDrawOverlays = Settings.canDrawOverlays(this)
        }
        if (!canDrawOverlays) {
            resetSwitches()
        }
        return canDrawOverlays
    }

    /**
     * Asks the running lock service to stop by sending it a start command with the stopforeground
     * action rather than calling stopService. Skipping the request when the service is not running
     * keeps startService from creating it just to stop it.
     */
    private fun stopTapService() {
        if (isServiceRunning(DoubleTapLockService::class.java)) {
            val intent = Intent(this, DoubleTapLockService::class.java)
            intent.action = "com.calbevex.doubletap.shake.volume.stopforeground"
            startService(intent)
        }
    }

    /**
     * Leaves the volume switch and its service alone; they have their own preference and no
     * permission dependency. A pending preference write is dropped with the switches.
     */
    private fun resetSwitches() {
        pendingAction = -1
        ShakePreferences.resetShakeSettings(this)
        stopTapService()
        stopUnlockService()
        // Each uncheck that actually changes a switch fires that switch's off handler. The handler
        // writes its preference false and may send stop requests again.
        findViewById<SwitchCompat>(ViewIds.screen_off_switch)?.isChecked = false
        findViewById<SwitchCompat>(ViewIds.screen_on_switch)?.isChecked = false
        findViewById<SwitchCompat>(ViewIds.shake_switch)?.isChecked = false
        findViewById<SwitchCompat>(ViewIds.shake_on_switch)?.isChecked = false
        findViewById<SwitchCompat>(ViewIds.shake_lock_on_switch)?.isChecked = false
    }

    /**
     * Before the accessibility branch, it shows either the auto-start dialog, on one manufacturer
     * until IS_IN_APP_SETTINGS_SHOWN_AUTO_START is set, or, when the accessibility service is off,
     * a prompt pointing to accessibility settings. Its final part runs on every call: it starts or
     * stops the lock service and may stop the unlock service according to the preferences, then
     * sets five switches from them.
     */
    private fun showAccessibilityDialog() {
        if ("xiaomi".equals(
                        Build.MANUFACTURER,
                        ignoreCase = true
                ) && !getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).getBoolean(
                        "IS_IN_APP_SETTINGS_SHOWN_AUTO_START", false
                )
        ) {
            showAutoStartDialog(this)
        } else {
            val service: String =
                    packageName + "/" + "com.calbevex.doubletap.shake.volume.AccessbilityTypingService"
            var accessibilityEnabled = 0
            try {
                accessibilityEnabled = Settings.Secure.getInt(
                        contentResolver,
                        Settings.Secure.ACCESSIBILITY_ENABLED
                )
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
            }
            val mStringColonSplitter =
                    TextUtils.SimpleStringSplitter(':')
            var isAccessibilityEnabled = false
            // Both callers reach this method only after isAccessibilityServiceEnabled passed. On P
            // and later, this repeats a check that held moments ago. Below P that earlier check
            // was the device-admin one, so this is the first accessibility test on the path.
            if (accessibilityEnabled == 1) {
                val settingValue: String? = Settings.Secure.getString(
                        contentResolver,
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                )
                if (settingValue != null) {
                    mStringColonSplitter.setString(settingValue)
                    while (mStringColonSplitter.hasNext()) {
                        val accessibilityService: String = mStringColonSplitter.next()
                        if (accessibilityService.equals(
                                        service,
                                        ignoreCase = true
                                )
                        ) {
                            isAccessibilityEnabled = true
                            break
                        }
                    }
                }
            }
            if (!isAccessibilityEnabled) {
                try {
                    // A dialog that is already showing is dismissed before the field is replaced,
                    // so no window is left behind without a reference.
                    if (accessibilityDialog != null && accessibilityDialog!!.isShowing)
                        accessibilityDialog!!.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    val displayRectangle = Rect()
                    window.decorView.getWindowVisibleDisplayFrame(displayRectangle)
                    val layoutId = R.layout.dialog_deactivate
                    accessibilityDialog = Dialog(this@MainLandingPageActivity)
                    accessibilityDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    accessibilityDialog!!.getWindow()!!
                            .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    accessibilityDialog!!.setCancelable(false)
                    val dialogLayout: View =
                            LayoutInflater.from(this@MainLandingPageActivity)
                                    .inflate(layoutId, null)
                    val tv_head_message: TextView =
                            dialogLayout.findViewById(R.id.tv_upgrade_account)
                    val str_one = resources.getString(R.string.settings_dialog_str_one)
                    val str_two = resources.getString(R.string.accebility_dialog_str_two)
                    val str_three =
                            resources.getString(R.string.settings_dialog_str_three)
                    val str_four =
                            resources.getString(R.string.accebility_dialog_str_four)
                    val str_five = resources.getString(R.string.settings_dialog_str_fice)
                    val builder = StringBuilder()
                    builder.append(str_one).append(" ")
                            .append(str_two)
                            .append(" ")
                            .append(str_three)
                            .append(str_four)
                            .append(str_five)
                    val str = builder.toString()
                    val spanString = SpannableString(str)
                    // Bolds str_two, which starts after str_one and a space. With part lengths 3,
                    // 4, 2, 5 and 6, the text has 22 characters and this span covers 4 to 8. The
                    // next span starts at 3 + 2 + 4 + 2 + 5 = 16, the start of str_five, and ends
                    // at 21, which leaves the final character unbolded.
                    spanString.setSpan(
                            StyleSpan(Typeface.BOLD),
                            str_one.length + 1,
                            str_one.length + 1 + str_two.length,
                            0
                    )
                    spanString.setSpan(
                            StyleSpan(Typeface.BOLD),
                            str_one.length + 2 + str_two.length + str_three.length + str_four.length,
                            str.length - 1,
                            0
                    )
                    tv_head_message.text = spanString
                    val btn_cancel = dialogLayout.findViewById<TextView>(R.id.btn_cancel)
                    val btn_upgrade = dialogLayout.findViewById<TextView>(R.id.btn_upgrade)
                    val layout: LinearLayout =
                            dialogLayout.findViewById(R.id.buttons_layout)
                    // setPadding takes raw pixels, not dp.
                    layout.setPadding(20, 0, 20, 25)
                    btn_upgrade.text = resources.getString(R.string.enable)
                    btn_cancel.setOnClickListener { view -> onAccessibilityDialogCancel(this, view) }
                    btn_upgrade.setOnClickListener { view -> onAccessibilityDialogEnable(this, view) }
                    accessibilityDialog!!.setContentView(dialogLayout)
                    val width = displayRectangle.width()
                    // The dialog takes 90% of the visible frame width; a 1080-pixel frame gives
                    // (1080 * 0.9).toInt() = 972.
                    accessibilityDialog!!.window!!.setLayout((width * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                    accessibilityDialog!!.show()
                } catch (e: Exception) {
                    // A failure while building the prompt is only logged. The service and switch
                    // sync below still runs.
                    e.printStackTrace()
                }
            }
        }
        // The lock service stays running while either double-tap lock or shake lock is on.
        if (getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).getBoolean(
                        "IS_TAP_SERVICE_ENABLED", false
                ) || getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE)
                        .getBoolean("SHAKE_LOCK_STATUS", false)
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startService(Intent(this, DoubleTapLockService::class.java))
            } else {
                startService(Intent(this, DoubleTapLockService::class.java))
            }
        } else {
            stopTapService()
        }
        // This method never starts the unlock service. It only stops it when both double-tap
        // screen on and shake screen on are off.
        if (!getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).getBoolean(
                        "IS_UNLOCK_SERVICE_ENABLED", false
                ) && !getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE)
                        .getBoolean("SHAKE_SCREEN_ON_STATUS", false)
        ) {
            stopUnlockService()
        }
        // Each assignment that changes a switch's state fires that switch's handler, so a switch
        // turned on here runs its on path again. During onCreate no handlers are attached yet, so
        // nothing fires.
        findViewById<SwitchCompat>(ViewIds.screen_off_switch)?.isChecked =
                getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).getBoolean(
                        "IS_TAP_SERVICE_ENABLED", false
                )
        findViewById<SwitchCompat>(ViewIds.shake_switch)?.isChecked =
                getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).getBoolean(
                        "SHAKE_LOCK_STATUS", false
                )
        findViewById<SwitchCompat>(ViewIds.shake_on_switch)?.isChecked =
                getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).getBoolean(
                        "SHAKE_SCREEN_ON_STATUS", false
                )
        findViewById<SwitchCompat>(ViewIds.screen_on_switch)?.isChecked =
                getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).getBoolean(
                        "IS_UNLOCK_SERVICE_ENABLED", false
                )
        findViewById<SwitchCompat>(ViewIds.shake_lock_on_switch)?.isChecked =
                getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).getBoolean(
                        "SHAKE_LOCK_SCREEN_ON_STATUS", false
                )
    }

    /**
     * Unlike the lock and volume services, this one is stopped with stopService. Checking first
     * skips the call when it is not running.
     */
    private fun stopUnlockService() {
        if (isServiceRunning(DoubleTapUnLockService::class.java)) {
            stopService(Intent(this, DoubleTapUnLockService::class.java))
        }
    }

    /**
     * On P and later, it goes straight to the system uninstall screen. Below P, while the
     * device-admin check passes, it shows a dialog whose confirm button removes the admin through
     * onDisableAdminClicked, since an active device admin cannot be uninstalled. Once that check
     * fails, it opens the uninstall screen directly.
     */
    fun showCommonDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            openAppUninstall()
        } else {
            if (isAccessibilityServiceEnabled()) {
                try {
                    if (common_dialog == null) {
                        val displayRectangle = Rect()
                        window.decorView.getWindowVisibleDisplayFrame(displayRectangle)
                        val layoutId = R.layout.dialog_common_old
                        common_dialog = Dialog(this@MainLandingPageActivity)
                        common_dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        common_dialog!!.getWindow()!!
                                .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        common_dialog!!.setCancelable(true)
                        val dialogLayout: View =
                                LayoutInflater.from(this@MainLandingPageActivity).inflate(layoutId, null)
                        val tv_head_message: TextView =
                                dialogLayout.findViewById(R.id.tv_upgrade_account)
                        val btn_cancel = dialogLayout.findViewById<TextView>(R.id.btn_cancel)
                        val btn_upgrade = dialogLayout.findViewById<TextView>(R.id.btn_upgrade)
                        val layout: LinearLayout =
                                dialogLayout.findViewById(R.id.buttons_layout)
                        layout.setPadding(20, 0, 20, 25)
                        btn_cancel.setOnClickListener { view -> onCommonDialogCancel(this, view) }
                        btn_upgrade.setOnClickListener { view -> onDisableAdminClicked(this, view) }
                        common_dialog!!.setContentView(dialogLayout)
                        val width = displayRectangle.width()
                        common_dialog!!.window!!.setLayout((width * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                        common_dialog!!.show()
                    } else {
                        // A dialog built earlier keeps its original listeners. Exceptions while
                        // building or showing are ignored and leave nothing on screen.
                        if (common_dialog!!.isShowing() == false) {
                            common_dialog!!.show()
                        }
                    }
                } catch (e: Exception) {
                }

            } else {
                openAppUninstall()
            }
        }
    }

    /**
     * Matches by fully qualified class name against the running-service list, using Int.MAX_VALUE
     * as the limit so no entry is cut off. From O on, the platform reports only the caller's own
     * services, which covers the classes checked here. Any exception gives false, which makes the
     * stop helpers skip their request.
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        return try {
            val manager: ActivityManager =
                    getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                if (serviceClass.name == service.service.className) {
                    return true
                }
            }
            false
        } catch (e: Exception) {
            false
        }

    }

    /**
     * Shows or hides the lay_pb overlay, writing the visibility only when it changes; a missing
     * view is ignored. onBackPressed does nothing while this overlay is visible.
     */
    fun setLoadingVisible(visible: Boolean) {
        if (visible) {
            val lay_progress_bar: RelativeLayout? =
                    findViewById(ViewIds.lay_pb)
            if (lay_progress_bar != null && lay_progress_bar.visibility != View.VISIBLE) {
                lay_progress_bar.visibility = View.VISIBLE
            }
        } else {
            val lay_progress_bar: RelativeLayout? =
                    findViewById(ViewIds.lay_pb)
            if (lay_progress_bar != null && lay_progress_bar.visibility != View.GONE) {
                lay_progress_bar.visibility = View.GONE
            }
        }
    }

    /**
     * Completes the feature chosen by pendingFeature once the ad or ad-free path is done. It marks
     * that feature unlocked for this instance, so later toggles skip the ad gate, and then
     * continues. 1 and 4 go to the warning dialog with action 2 or 4, 2 to the shortcut, 3 to the
     * uninstall flow, 5 to requestPermissions with action 3, and 6 to enabling the volume feature.
     */
    fun applyPendingAction() {
        when (pendingFeature) {
            1 -> {
                screenOnUnlocked = true
                showWarningDialog(2)
            }
            2 -> {
                shortcutUnlocked = true
                createShortcut()
            }
            3 -> {
                uninstallUnlocked = true
                showCommonDialog()
            }
            4 -> {
                shakeOnUnlocked = true
                showWarningDialog(4)
            }
            5 -> {
                shakeLockUnlocked = true
                // Shake lock has no warning dialog; action 3 writes only SHAKE_LOCK_STATUS.
                pendingAction = 3
                requestPermissions()
            }
            6 -> {
                volumeUnlocked = true
                enableVolumeLock()
            }
            else -> {
            }
        }
    }

    /**
     * Shows the dialog only while STATUS_WARNING_DIALOG is true, which is also its default; OK
     * clears it permanently. OK continues with featureType as pendingAction, and CANCEL unchecks
     * the related switch.
     */
    private fun showWarningDialog(featureType: Int) {
        if (getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).getBoolean(
                        "STATUS_WARNING_DIALOG", true
                )
        ) {
            warningDialogBuilder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            warningDialogBuilder!!.setMessage(
                    "The feature Double tap to screen on  will consume more battery as it only adds an overlay, Please consider this before using.")
            // Not cancelable, so only OK or CANCEL closes the dialog, and the switch's fate
            // depends on which one is pressed.
            warningDialogBuilder!!.setCancelable(false)

            val positiveClickListener =
                    DialogInterface.OnClickListener { dialog, which -> onWarningOkClicked(this, featureType, dialog, which) }

            warningDialogBuilder!!.setPositiveButton("OK, NEVER SHOW AGAIN", positiveClickListener)

            val negativeClickListener =
                    DialogInterface.OnClickListener { dialog, which -> onWarningCancelClicked(this, featureType, dialog, which) }

            warningDialogBuilder!!.setNegativeButton("CANCEL", negativeClickListener)

            val warningDialog = warningDialogBuilder!!.create()
            warningDialog.setTitle("Warning")
            warningDialog.show()
        } else {
            // Without the dialog, the same checks as the OK button choose between continuing the
            // permission flow and opening AppPermissionsRequestActivity. usageAccessDenied is true
            // when usage data was unavailable, hence the negation.
            if (isAdminActive && !usageAccessDenied && checkOverlayPermission()) {
                pendingAction = featureType
                requestPermissions()
            } else {
                startPermissionRequest()
            }
        }
    }

    /**
     * The flag is stored before the switch is checked. Checking fires onVolumeUnlockSwitchChanged,
     * which, with volumeUnlocked set, re-enters this method once. The second call finds the switch
     * already on, so it does not loop.
     */
    private fun enableVolumeLock() {
        val editor =
                getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
        editor.putBoolean("VOLUME_LOCK_SCREEN_ON_STATUS", true)
        editor.commit()
        findViewById<SwitchCompat>(ViewIds.volume_unlock_switch)?.isChecked = true
        startVolumeService()
    }

    /**
     * With ads enabled by both the local preference and Remote Config, it offers an ad and runs
     * showRewardAd when the user accepts, or shows an internet error dialog when offline. With ads
     * off, it calls applyPendingAction at once. The switch that led here was already unchecked, so
     * declining leaves the feature off.
     */
    fun showAdOrProceed() {
        val showAdsStatus = getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE)
                .getBoolean("show_ads_status", false)
        val showAdsRemote = FirebaseRemoteConfig.getInstance().getString("showAds").equals("T", ignoreCase = true)
        if (showAdsStatus && showAdsRemote) {
            // When AppUtils.isNetworkAvailable(this) is false, a dialog with an empty action is shown and the feature
            // stays off.
            if (AppUtils.isNetworkAvailable(this)) {

                val msg_ad = getString(R.string.ad_view_msg)
                val title_ad = getString(R.string.ad_header)
                val fragmentManager = this.supportFragmentManager
                val ok = getString(R.string.watch_ad)
                val cancel = getString(R.string.later)
                // The fully qualified call reaches the top-level showCommonDialog in app.dialog,
                // not this activity's method of the same name.
                app.dialog.showCommonDialog(msg_ad, title_ad, fragmentManager, ok, cancel, {
                    showRewardAd(this)
                })

            } else {
                val msg_ad = getString(R.string.internet_error_msg)
                val title_ad = getString(R.string.internet_error_header)
                val fragmentManager = this.supportFragmentManager
                val ok = getString(R.string.ok)
                val cancel = getString(R.string.later)
                app.dialog.showCommonDialog(msg_ad, title_ad, fragmentManager, ok, cancel, {})
            }
        } else {
            applyPendingAction()
        }
    }

    /**
     * The result comes back with request code 100. onActivityResult then repeats the probe and, if
     * every permission is present, continues through requestPermissions with the pendingAction
     * that was set beforehand.
     */
    private fun startPermissionRequest() {
        startActivityForResult(
                Intent(this, AppPermissionsRequestActivity::class.java), 100
        )
    }

    /**
     * Builds the same dialog layout as the accessibility prompt, but with the settings strings and
     * the auto-start button handler. It stores the new dialog in accessibilityDialog after
     * dismissing any dialog held there. It is reached from the settings row in onClick and from
     * showAccessibilityDialog.
     */
    fun showAutoStartDialog(context: Context) {
        try {
            if (accessibilityDialog != null && accessibilityDialog!!.isShowing()) {
                accessibilityDialog!!.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            val displayRectangle = Rect()
            // The context must be an Activity to supply a window. Anything else makes the cast
            // throw, and the catch below only logs it.
            val window = (context as Activity).window
            window.decorView.getWindowVisibleDisplayFrame(displayRectangle)
            val layoutId = R.layout.dialog_deactivate
            accessibilityDialog = Dialog(context)
            accessibilityDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            accessibilityDialog!!.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            accessibilityDialog!!.setCancelable(false)
            val dialogLayout : View = LayoutInflater.from(context).inflate(layoutId, null)
            val tv_head_message : TextView = dialogLayout.findViewById(R.id.tv_upgrade_account)
            val str_one = resources.getString(R.string.settings_dialog_str_one)
            val str_two =
                    resources.getString(R.string.settings_dialog_str_two)
            val str_three =
                    resources.getString(R.string.settings_dialog_str_three)
            val str_four =
                    resources.getString(R.string.settings_dialog_str_four)
            val str_five = resources.getString(R.string.settings_dialog_str_fice)
            // The parts are laid out exactly as in showAccessibilityDialog, so the two bold spans
            // again land on str_two and on str_five minus its last character.
            val str = str_one + " " + str_two + " " + str_three + str_four + str_five
            val spanString = SpannableString(str)
            spanString.setSpan(
                    StyleSpan(Typeface.BOLD),
                    str_one.length + 1,
                    str_one.length + 1 + str_two.length,
                    0
            )
            spanString.setSpan(
                    StyleSpan(Typeface.BOLD),
                    str_one.length + 2 + str_two.length + str_three.length + str_four.length,
                    str.length - 1,
                    0
            )
            tv_head_message.text = spanString
            val btn_cancel : TextView = dialogLayout.findViewById(R.id.btn_cancel)
            val btn_upgrade : TextView = dialogLayout.findViewById(R.id.btn_upgrade)
            val layout : LinearLayout = dialogLayout.findViewById(R.id.buttons_layout)
            layout.setPadding(20, 0, 20, 25)
            btn_upgrade.text = resources.getString(R.string.enable)
            // Both buttons act through accessibilityDialog, where this dialog was just stored.
            btn_cancel.setOnClickListener { view -> onAutoStartDialogCancel(this, view) }
            btn_upgrade.setOnClickListener { view -> onAutoStartClicked(this, view) }
            accessibilityDialog!!.setContentView(dialogLayout)
            val width = displayRectangle.width()
            accessibilityDialog!!.window!!.setLayout((width * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            accessibilityDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts VolumeUnLockServiceOld with a plain start command. onCreate calls this only when the
     * service is not already running; enableVolumeLock calls it without that check.
     */
    private fun startVolumeService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startService(Intent(this, VolumeUnLockServiceOld::class.java))
        } else {
            startService(Intent(this, VolumeUnLockServiceOld::class.java))
        }
    }

    /**
     * Routes the three permission screens back into the flow: 111 is the add-device-admin screen,
     * 222 usage-access settings and 100 AppPermissionsRequestActivity. Each success path calls
     * requestPermissions, which may open the next missing screen. Each failure resets all gesture
     * switches, and any other request code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            111 -> {
                // A refusal of admin rights resets the switches instead of asking again.
                if (resultCode == RESULT_OK) {
                    Toast.makeText(
                            applicationContext,
                            resources.getString(R.string.admin_active),
                            Toast.LENGTH_SHORT
                    ).show()
                    requestPermissions()
                } else {
                    resetSwitches()
                }
            }
            222 -> {
                // The usage-access screen sets no result, so it comes back as RESULT_CANCELED (0)
                // even after a grant: usage data from the last hour counts as the grant too.
                // Otherwise every gesture switch is reset.
                var usageDenied = true
                try {
                    val usm =
                            (getSystemService(Context.USAGE_STATS_SERVICE)) as UsageStatsManager
                    val time = System.currentTimeMillis()
                    usageDenied = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 1000 * 60 * 60, time).isNullOrEmpty()
                } catch (ignored: SecurityException) {
                }
                if (resultCode == RESULT_OK || !usageDenied) {
                    requestPermissions()
                } else {
                    resetSwitches()
                }
            }
            // The permissions screen's own result code is not read; only the re-probed state
            // decides.
            100 -> {
                isAccessibilityServiceEnabled()
                var usageDenied = true
                try {
                    val usm =
                            (getSystemService(Context.USAGE_STATS_SERVICE)) as UsageStatsManager
                    val time = System.currentTimeMillis()
                    val stats =
                            usm.queryUsageStats(
                                    UsageStatsManager.INTERVAL_BEST,
                                    time - 1000 * 60 * 60,
                                    time
                            )
                    usageDenied = stats.isNullOrEmpty()
                } catch (ignored: SecurityException) {
                }

                usageAccessDenied = usageDenied
                if (isAdminActive && !usageDenied && checkOverlayPermission()) {
                    requestPermissions()
                } else {
                    resetSwitches()
                }
            }
        }
    }

    /**
     * Does nothing while the loading overlay is visible. Otherwise it reads IS_APP_RATED_COUNT. At
     * 5 with the app not yet rated, it shows the rating dialog instead of leaving; at 5 and rated,
     * it just finishes. Any other value is incremented, wrapped to 0 above 5, saved, and the
     * activity finishes. Starting from a stored 0, the fifth back press saves 5 and the sixth
     * shows the dialog.
     */
    override fun onBackPressed() {
        // lay_pb is dereferenced without a null check, so the layout must contain it.
        if (!findViewById<RelativeLayout>(ViewIds.lay_pb).isVisible) {
            val isAppRated = getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).getBoolean(
                    "IS_APP_RATED",
                    false
            )
            ratedCount =
                    getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).getInt(
                            "IS_APP_RATED_COUNT",
                            0
                    )

            if (ratedCount == 5) {
                if (!isAppRated) {
                    val displayRectangle = Rect()
                    window.decorView.getWindowVisibleDisplayFrame(displayRectangle)
                    val customDialog = Dialog(this@MainLandingPageActivity)

                    customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    customDialog.getWindow()!!
                            .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    // The dialog is cancelable, so back or an outside touch dismisses it without
                    // touching the count. The next back press reads 5 again and shows the dialog
                    // again.
                    customDialog.setCancelable(true)
                    val dialogLayout: View =
                            LayoutInflater.from(this@MainLandingPageActivity)
                                    .inflate(R.layout.dialog_common_old, null)
                    val tv_head_message: TextView =
                            dialogLayout.findViewById(R.id.tv_upgrade_account)
                    val btn_cancel = dialogLayout.findViewById<TextView>(R.id.btn_cancel)
                    val btn_upgrade = dialogLayout.findViewById<TextView>(R.id.btn_upgrade)
                    btn_cancel.setText(resources.getString(R.string.Quit))
                    btn_upgrade.setText(resources.getString(R.string.RateUs))
                    tv_head_message.text = resources.getString(R.string.ratetxt1)
                    val dialogLayoutLL: LinearLayout =
                            dialogLayout.findViewById(R.id.buttons_layout)
                    dialogLayoutLL.setPadding(20, 0, 20, 25)
                    btn_cancel.setOnClickListener { v: View ->
                        onRateLaterClicked(customDialog,this,v)
                    }
                    btn_upgrade.setOnClickListener { v: View ->
                        onRateClicked(this, customDialog, v)
                    }
                    customDialog.setContentView(dialogLayout)
                    val width = displayRectangle.width()
                    customDialog.window!!.setLayout((width * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                    customDialog.show()
                } else {
                    finish()
                }
            } else {
                ratedCount++
                if (ratedCount > 5) {
                    ratedCount = 0
                }
                val editor =
                        getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                editor.putInt("IS_APP_RATED_COUNT", ratedCount)
                editor.commit()
                finish()
            }
        }
    }

    /**
     * Dispatches the rows registered in onCreate. The shortcut and uninstall rows set
     * pendingFeature 2 or 3 and act directly once unlocked, otherwise going through
     * showAdOrProceed. A null view or an id with no branch does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.rel_lay_settings -> showAutoStartDialog(this)
            R.id.im_menu -> {
                val drawerLayout: DrawerLayout = findViewById(ViewIds.drawer_layout)
                // throws IllegalArgumentException when no drawer has this gravity
                drawerLayout.openDrawer(GravityCompat.START)
            }
            R.id.rel_shortcut -> {
                pendingFeature = 2
                if (shortcutUnlocked) {
                    createShortcut()
                } else {
                    showAdOrProceed()
                }
            }
            R.id.rel_uninstall -> {
                pendingFeature = 3
                if (uninstallUnlocked) {
                    showCommonDialog()
                } else {
                    showAdOrProceed()
                }
            }
        }
    }

    /**
     * Order matters here. devicePolicyManager and adminComponent are assigned before the first
     * permission probe. The switch states are set from preferences before the change listeners are
     * attached, so neither the sync nor resetSwitches runs a handler during creation.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_screen_home)

        // preload a rewarded ad when ads are enabled
        val application = applicationContext as DoubleTapShakeVolumeScreenOnOffApplication
        val activityWeakReference = WeakReference<Activity>(this)

        val applyPendingActionCallback = ActivityRefreshLambda(activity = this)
        val loadingCallback = BooleanIgnoreLambda
        val noAdCallback = EmptyActionLambda

        val showAdsStatus = application.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE)
                .getBoolean("show_ads_status", false)
        val showAdsRemote = FirebaseRemoteConfig.getInstance().getString("showAds").equals("T", ignoreCase = true)
        // The rewarded ad is preloaded only when both ad flags allow it and readAdType returns
        // admob; other ad types load nothing here. It passes BooleanIgnoreLambda and
        // EmptyActionLambda where showRewardAd passes its loading and unavailable-dialog
        // callbacks.
        if (showAdsStatus && showAdsRemote) {
            val adType = application.readAdType(WeakReference(application))
            when (adType) {
                "admob" -> {
                    AdManager.loadRewardedAd(
                        "home_screen_reward_ad_load",
                        activityWeakReference,
                        applyPendingActionCallback,
                        loadingCallback,
                        noAdCallback,
                        false
                    )
                }
            }
        }

        // apply defaults properties to window
        val window: Window = this.window
        val drawable = ContextCompat.getDrawable(this, R.drawable.ic_app_bg_gradient)

        // Drawing the system bar backgrounds is what lets the transparent status and navigation
        // bar colors below take effect, so the gradient background shows behind the bars.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        )
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        window.navigationBarColor = ContextCompat.getColor(this, android.R.color.transparent)


        if (drawable != null) {
            window.setBackgroundDrawable(drawable)
        }

        devicePolicyManager =
                getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        adminComponent = ComponentName(this, SelfAdminReceiver::class.java)
        // From P on, the uninstall row goes straight to the system uninstall screen, as
        // showCommonDialog does, so the label differs from earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            findViewById<AppCompatTextView>(ViewIds.txt_uninstall)?.text = resources.getString(R.string.uninstall_app)
        } else {
            findViewById<AppCompatTextView>(ViewIds.txt_uninstall)?.text = resources.getString(R.string.uninstalltxt)
        }
        findViewById<RelativeLayout>(ViewIds.rel_shortcut)?.setOnClickListener(this)
        findViewById<RelativeLayout>(ViewIds.rel_uninstall)?.setOnClickListener(this)

        findViewById<RelativeLayout>(ViewIds.rel_lay_settings)?.setOnClickListener(this)
        findViewById<RelativeLayout>(ViewIds.rel_lay_notification)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.im_menu)?.setOnClickListener(this)

        // DISPLAY_NOTIFICATION defaults to true when it has never been written.
        findViewById<SwitchCompat>(ViewIds.ic_notification_switch)?.isChecked = getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).getBoolean(
                "DISPLAY_NOTIFICATION",
                true
        )

        // The accessibility switch reflects whether the accessibility service is enabled
        val accessibilitySwitch = findViewById<SwitchCompat>(ViewIds.accesbility_switch)
        if (accessibilitySwitch != null) {
            val service: String =
                    packageName + "/" + "com.calbevex.doubletap.shake.volume.AccessbilityTypingService"
            var accessibilityEnabled = 0
            try {
                accessibilityEnabled = Settings.Secure.getInt(
                        contentResolver,
                        Settings.Secure.ACCESSIBILITY_ENABLED
                )
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
            }

            val mStringColonSplitter =
                    TextUtils.SimpleStringSplitter(':')
            var isAccessibilityEnabled = false
            if (accessibilityEnabled == 1) {
                val settingValue: String? = Settings.Secure.getString(
                        contentResolver,
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                )
                if (settingValue != null) {
                    mStringColonSplitter.setString(settingValue)
                    while (mStringColonSplitter.hasNext()) {
                        val accessibilityService: String = mStringColonSplitter.next()
                        if (accessibilityService.equals(service, ignoreCase = true)) {
                            isAccessibilityEnabled = true
                            break
                        }
                    }
                }
            }

            accessibilitySwitch.isChecked = isAccessibilityEnabled
        }


        findViewById<SwitchCompat>(ViewIds.volume_unlock_switch)?.isChecked = getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).getBoolean(
                "VOLUME_LOCK_SCREEN_ON_STATUS",
                false
        )
        // Brings the volume service into line with its preference on every creation: it is started
        // if the preference is on and the service is not running, and sent the stop command if the
        // preference is off.
        if (getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).getBoolean(
                        "VOLUME_LOCK_SCREEN_ON_STATUS", false
                )
        ) {
            if (!isServiceRunning(VolumeUnLockServiceOld::class.java)) {
                startVolumeService()
            }
        } else {
            stopVolumeService()
        }
        // Without overlay permission, checkOverlayPermission has already reset the switches, and
        // the rest is skipped. With it, the probe either syncs services and switches from
        // preferences or resets them all.
        if (checkOverlayPermission()) {
            isAccessibilityServiceEnabled()
            var usageDenied = true
            try {
                val usm =
                        (getSystemService(Context.USAGE_STATS_SERVICE)) as UsageStatsManager
                val time = System.currentTimeMillis()
                val stats =
                        usm.queryUsageStats(
                                UsageStatsManager.INTERVAL_BEST,
                                time - 1000 * 60 * 60,
                                time
                        )
                usageDenied = stats.isNullOrEmpty()
            } catch (ignored: SecurityException) {
            }

            usageAccessDenied = usageDenied
            if (isAdminActive && !usageDenied) {
                showAccessibilityDialog()
            } else {
                resetSwitches()
            }
        }
        findViewById<RelativeLayout>(ViewIds.rel_accesbility)?.setOnClickListener { view -> onAccessibilityRowClicked(this, view) }
        // The switch only mirrors state; taps go to the row, which opens accessibility settings.
        findViewById<SwitchCompat>(ViewIds.accesbility_switch)?.isClickable = false
        findViewById<SwitchCompat>(ViewIds.screen_on_switch)?.setOnCheckedChangeListener { buttonView, isChecked -> onScreenOnSwitchChanged(this, buttonView, isChecked) }
        findViewById<SwitchCompat>(ViewIds.ic_notification_switch)?.setOnCheckedChangeListener { buttonView, isChecked -> onNotificationSwitchChanged(this, buttonView, isChecked) }
        findViewById<SwitchCompat>(ViewIds.screen_off_switch)?.setOnCheckedChangeListener { buttonView, isChecked -> onScreenOffSwitchChanged(this, buttonView, isChecked) }
        findViewById<SwitchCompat>(ViewIds.shake_switch)?.setOnCheckedChangeListener { buttonView, isChecked -> onShakeSwitchChanged(this, buttonView, isChecked) }
        findViewById<SwitchCompat>(ViewIds.shake_on_switch)?.setOnCheckedChangeListener { buttonView, isChecked -> onShakeOnSwitchChanged(this, buttonView, isChecked) }
        findViewById<SwitchCompat>(ViewIds.shake_lock_on_switch)?.setOnCheckedChangeListener { buttonView, isChecked -> onShakeLockOnSwitchChanged(this, buttonView, isChecked) }
        // The maximum is (350 - 100) / 1 = 250.
        findViewById<SeekBar>(ViewIds.seekBar).max = (maxSensitivity - minSensitivity) / stepSize
        // Maps the stored SHAKE_SENTIVITY onto progress. The default of 150 gives 150 / 1 - 100 =
        // 50, and a stored 350 gives 250. ProgressBar clamps any result outside 0..250.
        val value: Int = ((getSharedPreferences(
                "DoubleTapScreenOnAndOff_Appz",
                Context.MODE_PRIVATE
        )
                .getInt("SHAKE_SENTIVITY", 150)) / stepSize) - minSensitivity //default value
        findViewById<SeekBar>(ViewIds.seekBar).progress = value
        findViewById<SeekBar>(ViewIds.seekBar).setOnSeekBarChangeListener(SensitivityChangeListener(this))
        findViewById<SwitchCompat>(ViewIds.volume_unlock_switch)?.setOnCheckedChangeListener { buttonView, isChecked -> onVolumeUnlockSwitchChanged(this, buttonView, isChecked) }
        // The settings row that opens the auto-start dialog appears only on the manufacturer that
        // showAccessibilityDialog also singles out.
        if ("xiaomi".equals(Build.MANUFACTURER, ignoreCase = true)) {
            findViewById<RelativeLayout>(ViewIds.rel_lay_settings)?.visibility = View.VISIBLE
            findViewById<View>(ViewIds.v_settings)?.visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(ViewIds.rel_lay_settings)?.visibility = View.GONE
            findViewById<View>(ViewIds.v_settings)?.visibility = View.GONE
        }
        // The notification row is hidden from O on, although its switch listener is still attached
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<RelativeLayout>(ViewIds.rel_lay_notification)?.visibility = View.GONE
            findViewById<View>(ViewIds.v_notification)?.visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(ViewIds.rel_lay_notification)?.visibility = View.VISIBLE
            findViewById<View>(ViewIds.v_notification)?.visibility = View.VISIBLE
        }


    }

    /**
     * Runs after onActivityResult when the user returns from a permission or settings screen. A
     * revoked overlay permission resets all gesture switches, and the accessibility switch is then
     * set from the enabled-services list so it reflects changes made in system settings.
     */
    override fun onResume() {
        super.onResume()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            resetSwitches()
        }

        // Reflect whether the accessibility service is enabled
        try {
            // The accessibility switch only mirrors the system setting.
            val accessibilitySwitch = findViewById<SwitchCompat>(ViewIds.accesbility_switch)
            if (accessibilitySwitch != null) {
                val service: String =
                        packageName + "/" + "com.calbevex.doubletap.shake.volume.AccessbilityTypingService"
                var accessibilityEnabled = 0
                try {
                    accessibilityEnabled = Settings.Secure.getInt(
                            contentResolver,
                            Settings.Secure.ACCESSIBILITY_ENABLED
                    )
                } catch (e: Settings.SettingNotFoundException) {
                    e.printStackTrace()
                }

                val mStringColonSplitter =
                        TextUtils.SimpleStringSplitter(':')
                var isAccessibilityEnabled = false
                if (accessibilityEnabled == 1) {
                    val settingValue: String? = Settings.Secure.getString(
                            contentResolver,
                            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                    )
                    if (settingValue != null) {
                        mStringColonSplitter.setString(settingValue)
                        while (mStringColonSplitter.hasNext()) {
                            val accessibilityService: String = mStringColonSplitter.next()
                            if (accessibilityService.equals(service, ignoreCase = true)) {
                                isAccessibilityEnabled = true
                                break
                            }
                        }
                    }
                }

                if (isAccessibilityEnabled) {
                    accessibilitySwitch.isChecked = true
                } else {
                    accessibilitySwitch.isChecked = false
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Like stopTapService, it stops the service through a start command, here with a volume_stop
     * extra set to true, and only while the service is running.
     */
    private fun stopVolumeService() {
        if (isServiceRunning(VolumeUnLockServiceOld::class.java)) {
            val intent = Intent(this, VolumeUnLockServiceOld::class.java)
            intent.action = "com.calbevex.doubletap.shake.volume.stopforeground"
            intent.putExtra("volume_stop", true)
            startService(intent)
        }
    }

    /**
     * ACTION_DELETE with a package: URI asks the system to uninstall this app. Any failure to
     * launch it shows the something_wrong toast.
     */
    private fun openAppUninstall() {
        try {
            val uninstallIntent = Intent(
                    Intent.ACTION_DELETE,
                    Uri.parse("package:" + this@MainLandingPageActivity.packageName)
            )
            startActivity(uninstallIntent)
        } catch (e: Exception) {
            showToast(resources.getString(R.string.something_wrong))
        }
    }

    /**
     * getOrPut treats a stored null as missing, so an id with no view is looked up again on every
     * call. A view that is found stays cached for this instance's lifetime, even if the content
     * view is later replaced.
     */
    fun findviewCached(viewId: Int): View? {
        return viewCache.getOrPut(viewId) { findViewById(viewId) }
    }
}
