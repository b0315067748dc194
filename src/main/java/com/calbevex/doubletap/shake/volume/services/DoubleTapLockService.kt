/*
 * Runs a foreground service that locks the screen after a double tap or a shake, and can wake the
 * screen on a shake while the keyguard is up. onCreate adds a 2x2 transparent overlay window whose
 * outside touches reach onTouch, and registers a ShakeDetector on the accelerometer whose callback
 * goes to handleShake. onTouch decides whether a launcher is in front, then counts two taps within
 * 200 ms before calling lockScreen. lockScreen either opens ScreenBlank or locks through the
 * accessibility service on API 28+ or DevicePolicyManager below that. onStartCommand posts the
 * ongoing notification with a Lock action and registers a user-present receiver, and onDestroy
 * tears down the overlay, receiver and sensor listener; every setting comes from the
 * "DoubleTapScreenOnAndOff_Appz" shared preferences.
 */
package com.calbevex.doubletap.shake.volume.services

import android.accessibilityservice.AccessibilityService
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView

import com.calbevex.doubletap.shake.volume.AccessbilityTypingService
import com.calbevex.doubletap.shake.volume.MainLandingPageActivity
import com.calbevex.doubletap.shake.volume.R
import com.calbevex.doubletap.shake.volume.utils.ScreenBlank

import app.screen.shake.ShakeDetector
import app.screen.shake.ShakePreferences

import androidx.core.app.NotificationCompat

import java.util.ArrayList
import java.util.Locale

/**
 * The service is its own View.OnTouchListener, set on the overlay in onCreate, so every overlay
 * touch event arrives in onTouch.
 */
class DoubleTapLockService :  Service(), View.OnTouchListener {



    companion object {
        /**
         * Read by onTouch: while true, a tap never counts toward a double tap. Both user-present
         * receivers set it back to false on ACTION_USER_PRESENT.
         */
        var userPresent = false
        /**
         * Set true in onCreate and false in onDestroy. Because it is volatile, a write from one
         * thread is seen by reads on other threads.
         */
        @Volatile
        var serviceRunning: Boolean = false



        /**
         * Called from the shake listener. The two branches test opposite keyguard states, so at
         * most one runs per shake: an unlocked device is locked when SHAKE_LOCK_STATUS is set, and
         * a locked one is woken when SHAKE_LOCK_SCREEN_ON_STATUS is set.
         */
        fun handleShake(context: DoubleTapLockService) {
            if (context.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).getBoolean("SHAKE_LOCK_STATUS", false) && !context.isKeyguardLocked(context)) {
                context.lockScreen(LockAction.SHAKE)
            } else if (context.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).getBoolean("SHAKE_LOCK_SCREEN_ON_STATUS", false) && context.isKeyguardLocked(context)) {
                val mKeyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                // The KEYGUARD_SERVICE string is passed only as the tag of this keyguard lock.
                val mKeyguardLock = mKeyguardManager.newKeyguardLock(Context.KEYGUARD_SERVICE)
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                // ACQUIRE_CAUSES_WAKEUP makes the screen turn on as soon as the lock is acquired,
                // not only when the user next touches the device; the immediate release leaves
                // the screen to its usual timeout.
                val wakeLock =
                        pm.newWakeLock(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "DoubleTapLockService")
                // The keyguard is disabled before the wake lock is taken, so the screen comes on
                // with this lock's keyguard dismissed.
                mKeyguardLock.disableKeyguard()
                wakeLock.acquire()
                wakeLock.release()
            }
        }
    }

    /**
     * 101 is used both as the foreground notification id and as the request code and id of the
     * Lock action's broadcast PendingIntent.
     */
    val notificationId = 101
    /**
     * This field and the next two hold the objects from the most recent onStartCommand build of
     * the notification.
     */
    var foregroundNotification: Notification? = null
    var lockPendingIntent: PendingIntent? = null
    var lockAction: NotificationCompat.Action? = null


    /**
     * Built in onCreate from this app's package, every package that answers a HOME intent, and
     * "android". onTouch's usage-stats path checks the latest foreground package against this
     * list.
     */
    lateinit var launcherPackages: List<String>
    /**
     * The transparent 2x2 view placed in the overlay window. onDestroy removes it from the window
     * manager and sets it back to null.
     */
    var overlayView: ImageView? = null
    var shakeDetector: ShakeDetector? = null
    lateinit var overlayParams: WindowManager.LayoutParams
    lateinit var windowManager: WindowManager
    var notificationManager : NotificationManager? = null
    /**
     * Registered in onStartCommand. It is unregistered before each re-registration and again in
     * onDestroy.
     */
    var unlockReceiver: MobileUnlockBR? = null
    var userPresentFilter: IntentFilter? = null
    var iconBitmap: Bitmap? = null

    /**
     * Between touches it is either 0 or 1. A value of 1 means a first tap is waiting for its
     * partner.
     */
    @Volatile
    var tapCount = 0

    /**
     * Time in milliseconds of the pending first tap. It is reset to 0 once a double tap fires.
     */
    @Volatile
    var lastTapTime: Long = 0

    /**
     * Tells lockScreen which preference decides between opening ScreenBlank and a real lock.
     */
    enum class LockAction {
        DOUBLETAP, SHAKE
    }

    fun isKeyguardLocked(context: Context): Boolean {
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return keyguardManager.isKeyguardLocked
    }

    /**
     * On API 28+ the accessibility service must appear as enabled. If it does not, shake settings
     * are reset, the service sends itself the stop action and returns without locking. Otherwise
     * the trigger's screen preference picks ScreenBlank, and the else branch does a real lock and
     * stops DoubleTapUnLockService.
     */
    fun lockScreen(trigger: LockAction) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            var isServiceEnabled = false
            val ACCESSIBILITY_ENABLED = 1
            var isAccessibilityEnabled = 0
            val settingValue: String?
            val mStringColonSplitter = TextUtils.SimpleStringSplitter(':')
            // ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of "package/class" names.
            // Each entry is compared to this one ignoring case. For example,
            // "a/b:<package>/com.calbevex.doubletap.shake.volume.AccessbilityTypingService"
            // matches on the second entry.
            val service = "$packageName/com.calbevex.doubletap.shake.volume.AccessbilityTypingService"
            try {
                // When the setting is missing, the exception is only printed.
                // isAccessibilityEnabled then stays 0, so the service counts as not enabled.
                isAccessibilityEnabled = Settings.Secure.getInt(contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED)
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
            }

            // Check if one has enabled the accessibility settings for this service.
            if (isAccessibilityEnabled == ACCESSIBILITY_ENABLED) {
                settingValue = Settings.Secure.getString(contentResolver,
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                if (settingValue != null) {
                    mStringColonSplitter.setString(settingValue)
                    while (mStringColonSplitter.hasNext()) {
                        val accessibilityService = mStringColonSplitter.next()
                        if (accessibilityService.equals(service, ignoreCase = true)) {
                            isServiceEnabled = true
                            break
                        }
                    }
                }
            }


            // Stop the service when the accessibility service is not enabled.
            if (!isServiceEnabled) {
                ShakePreferences.resetShakeSettings(this)
                // The stop action is handled in onStartCommand. This intent carries no "open"
                // extra, so no toast is shown.
                val intent = Intent(this@DoubleTapLockService, DoubleTapLockService::class.java)
                intent.action = "com.calbevex.doubletap.shake.volume.stopforeground"
                startService(intent)
                return
            }
        }

        // && binds tighter than ||, so this reads as (IS_UNLOCK_SERVICE_ENABLED and DOUBLETAP) or
        // (SHAKE_SCREEN_ON_STATUS and SHAKE).
        if (getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).getBoolean("IS_UNLOCK_SERVICE_ENABLED", false) && trigger == LockAction.DOUBLETAP || getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).getBoolean("SHAKE_SCREEN_ON_STATUS", false) && trigger == LockAction.SHAKE) {
            val intent = Intent(this, ScreenBlank::class.java)
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)

        } else {
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {

                    // If AccessbilityTypingService.instance is null, the safe call skips the lock,
                    // but DoubleTapUnLockService is still stopped.
                    AccessbilityTypingService.instance?.performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN)
                    stopService(Intent(this, DoubleTapUnLockService::class.java))

                } else {
                    val policyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    // lockNow throws SecurityException unless the app is an active device admin.
                    // The catch below only prints it.
                    policyManager.lockNow()
                    stopService(Intent(this, DoubleTapUnLockService::class.java))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Adds a 2x2 px window that only watches touches outside of it
    fun addOverlayView() {
        // TYPE_APPLICATION_OVERLAY is the window type for app overlays from API 26. Older releases
        // use TYPE_PRIORITY_PHONE here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The flags are single distinct bits, so adding them equals OR-ing them.
            // NOT_TOUCH_MODAL passes outside touches to the windows beneath, and
            // WATCH_OUTSIDE_TOUCH still sends this window an ACTION_OUTSIDE event that onTouch
            // counts as a tap.
            overlayParams = WindowManager.LayoutParams(
                    2,
                    2,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE +
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL +
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT)
        } else {
            overlayParams = WindowManager.LayoutParams(
                    2,
                    2,
                    WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE +
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL +
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT)
        }

        // Anchors the 2x2 window at the top-left corner of the screen.
        overlayParams.gravity = Gravity.LEFT or Gravity.TOP
        // addView throws when overlay permission is not granted. onCreate catches that and opens
        // MainLandingPageActivity.
        windowManager.addView(overlayView, overlayParams)
        overlayView?.visibility = View.VISIBLE
    }


    /**
     * Order matters: windowManager and overlayView must both exist before addOverlayView runs at
     * the end.
     */
    override fun onCreate() {
        super.onCreate()
        serviceRunning = true
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        // The own package goes in first, so taps also count when onTouch's usage-stats path finds
        // this app in front.
        val home = ArrayList<String>()
        home.add(packageName)

        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        val resolveInfo = packageManager.queryIntentActivities(intent, 0)
        for (ri in resolveInfo)
            home.add(ri.activityInfo.packageName)

        // Ensures "android" is in the list exactly once, even when no HOME activity resolved to
        // it.
        if (!home.contains("android"))
            home.add("android")

        launcherPackages = home

        overlayView = object : AppCompatImageView(this, null) {

            // The view itself never consumes touches. The OnTouchListener set below still sees
            // each event first.
            override fun onTouchEvent(event: MotionEvent): Boolean {
                return false
            }
        }


        overlayView?.setBackgroundColor(Color.TRANSPARENT)
        overlayView?.setOnTouchListener(this)
        try {
            val shakeListener: ShakeDetector.ShakeListener = object : ShakeDetector.ShakeListener {
                override fun onShake() {
                    handleShake(this@DoubleTapLockService)
                }
            }

            val mSensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
            // The detector's shake callback goes to handleShake with this service.
            val detector = ShakeDetector(shakeListener,  this@DoubleTapLockService)
            shakeDetector = detector
            // Register the accelerometer unless it already is
            if (detector.accelerometer == null) {
                val accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
                detector.accelerometer = accelerometer
                // On a device without an accelerometer, the detector keeps a null sensor and no
                // listener is registered, so shakes never fire. SENSOR_DELAY_FASTEST asks for the
                // highest sampling rate.
                if (accelerometer != null) {
                    detector.sensorManager = mSensorManager
                    mSensorManager.registerListener(detector, accelerometer, SensorManager.SENSOR_DELAY_FASTEST)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            addOverlayView()
        } catch (e: Exception) {
            // If the overlay cannot be added, the main screen opens instead. The service keeps
            // running without tap detection, and shake detection is unaffected.
            val intent = Intent(this@DoubleTapLockService, MainLandingPageActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)

        }
    }

    /**
     * Each teardown step has its own try, so one failure does not skip the steps after it.
     */
    override fun onDestroy() {
        super.onDestroy()
        serviceRunning = false
        if (overlayView != null) {
            try {
                overlayView!!.visibility = View.GONE
                windowManager.removeView(overlayView)
                overlayView = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        try {
            // cancelAll removes every notification this app has posted.
            notificationManager?.cancelAll()
        } catch (e : Exception){
            e.printStackTrace()
        }



        try {
           unlockReceiver?.apply {
                unregisterReceiver(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // Inside apply, sensorManager, accelerometer and context are the detector's own
            // properties. They are cleared only when a sensor was registered.
            shakeDetector?.apply {
                val sensor = accelerometer
                if (sensor != null) {
                    sensorManager?.unregisterListener(this, sensor)
                    sensorManager = null
                    accelerometer = null
                    context = null
                }
                shakeDetector = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent): IBinder? = null

    override fun onStart(intent: Intent, startId: Int) {
        super.onStart(intent, startId)

    }

    /**
     * The stop action shows a toast only when the intent has an "open" extra on API 28+. It then
     * removes the foreground notification and asks the service to stop.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

       try {
           val mIntent = intent
           if (mIntent != null && mIntent.action != null && mIntent.action.equals("com.calbevex.doubletap.shake.volume.stopforeground", ignoreCase = true)) {
               if (mIntent.hasExtra("open") && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                   Toast.makeText(this@DoubleTapLockService, getString(R.string.enable_all_mandate_permissions), Toast.LENGTH_SHORT).show()
               }
               stopForeground(true)
               stopSelf()
           }
       } catch (e : Exception){
           e.printStackTrace()
       }

        // On API 26+ this branch is empty, so the notification is always built. Below that,
        // DISPLAY_NOTIFICATION false (default true) returns START_STICKY with no notification and
        // no receiver.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        } else if (!getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).getBoolean("DISPLAY_NOTIFICATION", true)) {
            return Service.START_STICKY
        }

        val notificationIntent = Intent(this, MainLandingPageActivity::class.java)
        notificationIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // Tapping the notification opens MainLandingPageActivity as a fresh task, because NEW_TASK
        // and CLEAR_TASK are set.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)

        iconBitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)

        if (notificationManager == null)
            notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        //Notification channel is used in android version 8 i.e oreo.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            assert(notificationManager != null)
            val group = NotificationChannelGroup("chats_group", "Chats")
            notificationManager!!.createNotificationChannelGroup(group)

            // IMPORTANCE_MIN and VISIBILITY_SECRET keep the notification low in the shade and off
            // the lock screen. Creating a channel that already exists with this id does not change
            // its importance.
            var notificationChannel = NotificationChannel("service_channel", "Service Notifications", NotificationManager.IMPORTANCE_MIN)

            notificationChannel.enableLights(false)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET

            notificationManager!!.createNotificationChannel(notificationChannel)
        }
        // The channel id matches the channel created above. Below API 26 the builder ignores it.
        val builder = NotificationCompat.Builder(this, "service_channel")

        builder.setContentTitle("${resources.getString(R.string.app_name)} is running")
        builder.setTicker("${resources.getString(R.string.app_name)} is running")
        builder.setContentText("Touch to open")

        builder.setSmallIcon(R.drawable.ic_white_oval)
        builder.setPriority(Notification.PRIORITY_LOW)
        builder.setWhen(0)
        builder.setOnlyAlertOnce(true)
        builder.setContentIntent(pendingIntent)
        builder.setOngoing(true)

        if (iconBitmap != null) {
            // Scales the launcher icon to 128x128 without filtering for the large icon.
            val notificationIcon = Bitmap.createScaledBitmap(iconBitmap!!, 128, 128, false)
            builder.setLargeIcon(notificationIcon)
        }
        builder.setColor(resources.getColor(R.color.svg_theme))
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            try {
                // The Lock action is added only on API 24+. Because the request code is
                // notificationId and FLAG_UPDATE_CURRENT is set, a repeated start updates the same
                // PendingIntent instead of creating a second one.
                val lockIntent: Intent = NotificationLockService.createNotificationIntent(this, notificationId)
                val broadcast = PendingIntent.getBroadcast(applicationContext, notificationId, lockIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                lockPendingIntent = broadcast
                val action = NotificationCompat.Action.Builder(R.mipmap.ic_small_notification, "Lock", broadcast).build()
                lockAction = action
                builder.addAction(action)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val notification = builder.build()
        foregroundNotification = notification
        // Reusing notificationId means a repeated start replaces the earlier foreground
        // notification.
        startForeground(notificationId, notification)

        try {
            userPresentFilter = IntentFilter(Intent.ACTION_USER_PRESENT)
            // A repeated start replaces the receiver, so the earlier one is unregistered first.
            unlockReceiver?.let { unregisterReceiver(it) }
            // super.onReceive already clears userPresent on ACTION_USER_PRESENT, and this override
            // applies the same rule.
            unlockReceiver = object : MobileUnlockBR() {
                override fun onReceive(context: Context, intent: Intent) {
                    super.onReceive(context, intent)
                    if (intent.action == Intent.ACTION_USER_PRESENT) {
                        userPresent = false
                    }
                }
            }
            registerReceiver(unlockReceiver, userPresentFilter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // START_STICKY asks the system to recreate the service after it is killed. It then calls
        // onStartCommand with a null intent, which skips the stop branch.
        return START_STICKY
    }


    /**
     * Acts only when IS_TAP_SERVICE_ENABLED is set and the event is ACTION_OUTSIDE or ACTION_DOWN.
     * It first decides isLauncher, then runs the double-tap timer. It always returns false, so the
     * event is never consumed.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).getBoolean("IS_TAP_SERVICE_ENABLED", false)
                && (event.action == MotionEvent.ACTION_OUTSIDE || event.action == MotionEvent.ACTION_DOWN)) {
            val isLauncher: Boolean

            if (!userPresent) {
                var usageStatsNotGranted = false
                try {
                    val mStatsManager = getSystemService("usagestats") as UsageStatsManager
                    val time = System.currentTimeMillis()
                    // This one-hour query only probes for usage access. An empty result or a
                    // SecurityException is taken as access not granted.
                    val stats = mStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 1000 * 60 * 60, time)
                    if (stats == null || stats.isEmpty()) {
                        usageStatsNotGranted = true
                    }
                } catch (e: SecurityException) {
                    usageStatsNotGranted = true
                }

                if (usageStatsNotGranted) {
                    // Without usage access, fall back to the running task and the default home app
                    if (ScreenBlank.currentActivity == null) {
                        // getRunningTasks(1) returns at most one task, the top one. On API 21+ the
                        // system limits which tasks it reports.
                        val runningTasks = (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getRunningTasks(1)
                        val isOwnAppOnTop = if (runningTasks.isEmpty()) {
                            false
                        } else {
                            runningTasks[0].topActivity!!.packageName.equals(packageName, ignoreCase = true)
                        }
                        if (!isOwnAppOnTop) {
                            val topPackage = (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                                    .getRunningTasks(1).firstOrNull()?.topActivity?.packageName ?: ""
                            val homeIntent = Intent(Intent.ACTION_MAIN)
                            homeIntent.addCategory(Intent.CATEGORY_HOME)
                            val homeInfo = packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
                            val homePackage = homeInfo?.activityInfo?.packageName
                            // An empty top package is not a launcher. A resolved home package
                            // other than "android" must equal the top package. When HOME resolves
                            // to "android", a top package containing ".home" or "launcher" counts,
                            // so "x.y.launcher3" matches.
                            if (topPackage.isEmpty()) {
                                isLauncher = false
                            } else if (homePackage.isNullOrBlank() || !homePackage.equals("android", ignoreCase = true)) {
                                isLauncher = topPackage.equals(homePackage, ignoreCase = true)
                            } else {
                                isLauncher = topPackage.lowercase(Locale.getDefault()).contains(".home")
                                        || topPackage.lowercase(Locale.getDefault()).contains("launcher")
                            }
                        } else {
                            isLauncher = true
                        }
                    } else {
                        isLauncher = true
                    }
                } else {
                    // Usage access is probed again. If it is now missing, lastTopPackage stays
                    // empty.
                    usageStatsNotGranted = false
                    try {
                        val mStatsManager = getSystemService("usagestats") as UsageStatsManager
                        val time = System.currentTimeMillis()

                        val stats = mStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 1000 * 60 * 60, time)
                        if (stats == null || stats.isEmpty()) {
                            usageStatsNotGranted = true
                        }
                    } catch (e: SecurityException) {
                        usageStatsNotGranted = true
                    }

                    var lastTopPackage = ""
                    if (!usageStatsNotGranted) {
                        // The last app moved to the foreground within the past hour
                        val time = System.currentTimeMillis()
                        val usageStatsManager = getSystemService("usagestats") as UsageStatsManager
                        val usageEvents = usageStatsManager.queryEvents(time - 1000 * 60 * 60, time)
                        val usageEventItem = UsageEvents.Event()
                        // Events arrive in time order, so lastTopPackage ends as the latest
                        // MOVE_TO_FOREGROUND package. It stays empty if there was none in the
                        // hour.
                        while (usageEvents.hasNextEvent()) {
                            usageEvents.getNextEvent(usageEventItem)
                            if (usageEventItem.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                                lastTopPackage = usageEventItem.packageName
                            }
                        }
                    }

                    if (lastTopPackage == null) {
                        isLauncher = false
                    } else {
                        // True only when the latest foreground package is in launcherPackages. An
                        // empty lastTopPackage matches no entry, so it gives false.
                        isLauncher = launcherPackages.contains(lastTopPackage)
                    }
                }
            } else {
                isLauncher = false
            }

            // Example: a first tap at t=1000 sets tapCount 1 and lastTapTime 1000. A second tap at
            // 1150 (150 ms, within 200) resets both and locks. A second tap at 1300 (300 ms)
            // instead restarts with tapCount 1 and lastTapTime 1300. Taps that are not on a
            // launcher leave this state untouched.
            if (isLauncher) {
                if (tapCount == 0) {
                    tapCount++
                    lastTapTime = System.currentTimeMillis()
                } else {
                    val currTime = System.currentTimeMillis()
                    if (currTime - lastTapTime > 200) {
                        tapCount = 1
                        lastTapTime = currTime
                    } else {
                        tapCount = 0
                        lastTapTime = 0
                        lockScreen(LockAction.DOUBLETAP)
                    }
                }
            }
        }
        return false
    }

}
