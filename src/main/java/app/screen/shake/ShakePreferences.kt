package app.screen.shake

import android.content.Context

object ShakePreferences {

    /** Main ad network */
    var adType: String = "admob"

    /** Alternative ad network */
    var adTypeAlternative: String = "facebook"

    /** AdMob banner ad unit ID (the test unit by default) */
    var admobBannerAdUnitId: String = "ca-app-pub-3940256099942544/6300978111"

    /** AdMob interstitial ad unit ID */
    var interstitialAdUnitId: String = "ADMOB_AD_UNIT_ID_PLACEHOLDER_1"

    /** AdMob rewarded ad unit ID */
    var rewardedAdUnitId: String = "ADMOB_AD_UNIT_ID_PLACEHOLDER_2"

    /** AdMob app ID */
    var appId: String = "ADMOB_APP_ID_PLACEHOLDER"

    /** StartApp app ID */
    var startAppAppId: String = "APP_ID_PLACEHOLDER"

    /** Facebook banner placement ID */
    var facebookBannerPlacementId: String = "FACEBOOK_PLACEMENT_ID_PLACEHOLDER_1"

    /** Facebook interstitial placement ID */
    var facebookInterstitialPlacementId: String = "FACEBOOK_PLACEMENT_ID_PLACEHOLDER_2"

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
