package app.screen.shake

import android.content.Context

object ShakePreferences {

    /** Network identifier for AdMob */
    var networkAdmob: String = "admob"

    /** Network identifier for Facebook */
    var networkFacebook: String = "facebook"

    /** AdMob test ad unit ID */
    var testInterstitialAdUnitId: String = "ca-app-pub-3940256099942544/6300978111"

    /** AdMob ad unit ID */
    var interstitialAdUnitId: String = "ADMOB_AD_UNIT_ID_PLACEHOLDER_1"

    /** Second AdMob ad unit ID */
    var rewardedAdUnitId: String = "ADMOB_AD_UNIT_ID_PLACEHOLDER_2"

    /** AdMob app ID */
    var appId: String = "ADMOB_APP_ID_PLACEHOLDER"

    var facebookAppId: String = "APP_ID_PLACEHOLDER"

    /** Facebook placement ID */
    var facebookPlacementId: String = "FACEBOOK_PLACEMENT_ID_PLACEHOLDER_1"

    /** Second Facebook placement ID */
    var facebookPlacementIdOther: String = "FACEBOOK_PLACEMENT_ID_PLACEHOLDER_2"

    var adsEnabled: Boolean = false

    /**
     * Disables all shake, tap and unlock related service settings.
     */
    fun resetShakeSettings(context: Context) {
        setUnlockServiceEnabled(context, false)
        setTapServiceEnabled(context, false)
        setShakeScreenOnEnabled(context, false)
        setShakeLockEnabled(context, false)
        setShakeLockScreenOnEnabled(context, false)
    }

    /**
     * Enables or disables "shake to lock screen on" feature.
     */
    fun setShakeLockScreenOnEnabled(context: Context, status: Boolean) {
        val preferences = context.getSharedPreferences(
            "DoubleTapScreenOnAndOff_Appz",
            Context.MODE_PRIVATE
        )
        val editor = preferences.edit()
        editor.putBoolean("SHAKE_LOCK_SCREEN_ON_STATUS", status)
        editor.commit()
    }

    /**
     * Enables or disables "shake to lock" feature.
     */
    fun setShakeLockEnabled(context: Context, status: Boolean) {
        val preferences = context.getSharedPreferences(
            "DoubleTapScreenOnAndOff_Appz",
            Context.MODE_PRIVATE
        )
        val editor = preferences.edit()
        editor.putBoolean("SHAKE_LOCK_STATUS", status)
        editor.commit()
    }

    /**
     * Enables or disables "shake to screen on" feature.
     */
    fun setShakeScreenOnEnabled(context: Context, status: Boolean) {
        val preferences = context.getSharedPreferences(
            "DoubleTapScreenOnAndOff_Appz",
            Context.MODE_PRIVATE
        )
        val editor = preferences.edit()
        editor.putBoolean("SHAKE_SCREEN_ON_STATUS", status)
        editor.commit()
    }

    /**
     * Enables or disables the tap-based service.
     */
    fun setTapServiceEnabled(context: Context, isEnabled: Boolean) {
        val preferences = context.getSharedPreferences(
            "DoubleTapScreenOnAndOff_Appz",
            Context.MODE_PRIVATE
        )
        val editor = preferences.edit()
        editor.putBoolean("IS_TAP_SERVICE_ENABLED", isEnabled)
        editor.commit()
    }

    /**
     * Enables or disables the unlock service.
     */
    fun setUnlockServiceEnabled(context: Context, isEnabled: Boolean) {
        val preferences = context.getSharedPreferences(
            "DoubleTapScreenOnAndOff_Appz",
            Context.MODE_PRIVATE
        )
        val editor = preferences.edit()
        editor.putBoolean("IS_UNLOCK_SERVICE_ENABLED", isEnabled)
        editor.commit()
    }
}
