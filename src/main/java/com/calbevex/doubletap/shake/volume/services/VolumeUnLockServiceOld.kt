/*
 * Service that, while the VOLUME_LOCK_SCREEN_ON_STATUS preference is true, shows an ongoing
 * notification with a Lock action and listens for screen on and off. On screen off, the nested
 * receiver re-enables any held keyguard lock. It then activates a MediaSessionCompat whose remote
 * playback goes to VolumeUnlockHandler, so volume key presses reach that handler while the screen
 * is dark. On screen on, the session is released. The receiver, keyguard lock and media session
 * are public fields shared by the service and the receiver, and tearDown is the common cleanup
 * path for all of them.
 */
package com.calbevex.doubletap.shake.volume.services

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import app.screen.keyguard.VolumeUnlockHandler
import com.calbevex.doubletap.shake.volume.MainLandingPageActivity
import com.calbevex.doubletap.shake.volume.R

class VolumeUnLockServiceOld : Service() {

    /**
     * Non-null only from a screen-off event until the next screen-on event or tearDown.
     */
    var mediaSession: MediaSessionCompat? = null

    var screenReceiver: BroadcastReceiver? = null
    /**
     * Re-enabled and cleared on every screen off and in tearDown, so an unlock never outlives the
     * screen going dark.
     */
    var keyguardLock: KeyguardManager.KeyguardLock? = null
    var largeIcon: Bitmap? = null
    var notification: Notification? = null
    var notificationManager: NotificationManager? = null
    /**
     * Used both as the foreground notification id and as the request code of the Lock broadcast
     * PendingIntent.
     */
    val notificationId = 111

    var lockPendingIntent: PendingIntent? = null
    var notificationAction: NotificationCompat.Action? = null

    /**
     * The null checks let tearDown run repeatedly without unregistering twice. It runs from
     * onDestroy, from the volume_stop extra, when the preference is false, and from the receiver's
     * shutdown.
     */
    fun tearDown() {
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver)
            screenReceiver = null
        }

        mediaSession?.release()
        mediaSession = null
        keyguardLock?.reenableKeyguard()
        keyguardLock = null

        stopForeground(true)
        stopSelf()

    }

    override fun onDestroy() {
        super.onDestroy()
        tearDown()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        try {
            // The receiver is registered only when none is held, so repeated starts do not stack
            // registrations. It is registered before the stop check, so a volume_stop request
            // registers it and then immediately removes it in tearDown.
            val screenStateFilter = IntentFilter(Intent.ACTION_SCREEN_ON)
                    .apply { addAction(Intent.ACTION_SCREEN_OFF) }
            if (screenReceiver == null) {
                screenReceiver = ScreenOnOffReceiver(this)
                registerReceiver(screenReceiver, screenStateFilter)
            }


            if (intent?.getBooleanExtra("volume_stop", false) == true) {
                tearDown()
                return START_NOT_STICKY
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }



        val mSharedPref = getSharedPreferences("DoubleTapScreenOnAndOff_Appz", MODE_PRIVATE)
        // A true preference returns START_STICKY so the system may recreate the service. A false
        // preference tears everything down and returns START_NOT_STICKY.
        return if (mSharedPref.getBoolean("VOLUME_LOCK_SCREEN_ON_STATUS", false)) {


            // Below O no notification is built and startForeground is never called, yet
            // START_STICKY is still returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationIntent = Intent(this, MainLandingPageActivity::class.java)
                notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)

                largeIcon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
                if (notificationManager == null) {
                    notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val groupId = "chats_group"
                    assert(notificationManager != null)
                    notificationManager?.createNotificationChannelGroup(NotificationChannelGroup(groupId, "Chats"))


                    // IMPORTANCE_MIN and VISIBILITY_SECRET keep this channel silent and hidden on
                    // the lock screen.
                    val mChannel = NotificationChannel("service_channel", "Service Notifications", NotificationManager.IMPORTANCE_MIN)
                    mChannel.enableLights(false)
                    mChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
                    notificationManager?.createNotificationChannel(mChannel)
                }
                val notificationTitle = resources.getString(R.string.volume_on) + " service is running"
                val notificationText = resources.getString(R.string.volume_on) + "service is running"
                val builder = NotificationCompat.Builder(this, "service_channel")
                builder.setContentTitle(notificationTitle)
                builder.setTicker(notificationText)
                builder.setContentText("Touch to open")
                builder.setSmallIcon(R.drawable.ic_white_oval)
                builder.setPriority(NotificationCompat.PRIORITY_LOW)
                // A zero timestamp and alert-once keep repeated starts from re-alerting, because
                // the same id replaces the notification.
                builder.setWhen(0)
                builder.setOnlyAlertOnce(true)
                builder.setContentIntent(pendingIntent)
                builder.setOngoing(true)
                if (largeIcon != null) {
                    // The launcher bitmap is scaled to 128×128 without filtering.
                    builder.setLargeIcon(Bitmap.createScaledBitmap(largeIcon!!, 128, 128, false))
                }
                builder.setColor(resources.getColor(R.color.svg_theme))
                // The Lock action is added only on N and later. Tapping it broadcasts
                // createNotificationIntent's intent to NotificationLockService. With
                // FLAG_UPDATE_CURRENT, a pending intent already holding request code 111 gets
                // these extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        val lockIntent = NotificationLockService.createNotificationIntent(this@VolumeUnLockServiceOld, notificationId)
                        this.lockPendingIntent = PendingIntent.getBroadcast(applicationContext, notificationId, lockIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                        notificationAction = NotificationCompat.Action.Builder(R.mipmap.ic_small_notification, "Lock", this.lockPendingIntent).build()
                        builder.addAction(notificationAction)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                notification = builder.build()
                startForeground(notificationId, notification)
            }

            START_STICKY

        } else {
            tearDown()
            START_NOT_STICKY
        }
    }


    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Registered dynamically by onStartCommand and holds the service, so it can read and replace
     * the service's shared fields.
     */
    class ScreenOnOffReceiver(val service: VolumeUnLockServiceOld) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // If the service no longer appears among running services, the receiver unregisters
            // itself through the service.
            if (isServiceRunning(service, VolumeUnLockServiceOld::class.java)) {

                when {
                    Intent.ACTION_SCREEN_OFF == intent.action -> {
                        // A volume key unlock lasts until the screen goes off again.
                        service.keyguardLock?.reenableKeyguard()
                        service.keyguardLock = null

                        val mSharedPref = service.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE)
                        // The preference is re-read on each screen off. Turning it off stops the
                        // service at the next screen-off event.
                        if (mSharedPref.getBoolean("VOLUME_LOCK_SCREEN_ON_STATUS", false)) {
                            // A session is created only when none exists, which after a screen-on
                            // release means once per screen-off period.
                            if (service.mediaSession == null) {
                                service.mediaSession = MediaSessionCompat(service, "VolumeUnLockServiceOld").apply {

                                    setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

                                    // The state is STATE_PLAYING with position 0 and speed 0.
                                    // Together with the remote volume provider below, this lets
                                    // the session receive volume key presses.
                                    setPlaybackState(PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0, 0f).build())

                                    val volumeProvider = VolumeUnlockHandler(service)
                                    setPlaybackToRemote(volumeProvider)

                                }
                            }

                            // Activation is skipped when an existing session is already active.
                            if (service.mediaSession?.isActive != true) {
                                service.mediaSession?.isActive = true
                            }
                        } else {
                            shutdown(service)
                        }
                    }


                    Intent.ACTION_SCREEN_ON == intent.action -> {
                        // Releasing the session on screen on returns volume keys to normal
                        // handling until the next screen off.
                        service.mediaSession?.release()
                        service.mediaSession = null
                    }

                }
            } else {
                if (service.screenReceiver != null) {
                    service.unregisterReceiver(service.screenReceiver)
                    service.screenReceiver = null
                }
            }
        }

    }


    companion object {
        /**
         * Scans getRunningServices with no practical limit and compares class names. Any
         * exception, including a null manager hitting !!, ends in false.
         */
        fun isServiceRunning(service: VolumeUnLockServiceOld, serviceClass: Class<*>): Boolean {
            try {
                val manager = service.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
                for (runningService in manager!!.getRunningServices(Integer.MAX_VALUE)) {
                    if (serviceClass.name == runningService.service.className) {
                        return true
                    }
                }
            } catch (e: Exception) {
            }

            return false
        }

        /**
         * False when context is null; otherwise the keyguard's current locked state.
         */
        fun isKeyguardLocked(volumeUnlockService: VolumeUnLockServiceOld, context: Context?): Boolean {
            var result = false
            if (context != null) {
                val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                result = keyguardManager.isKeyguardLocked
            }
            return result
        }

        /**
         * Gives the receiver access to tearDown with the same cleanup as the service's own stop
         * paths.
         */
        fun shutdown(service: VolumeUnLockServiceOld) {
            service.tearDown()
        }
    }
}
