/*
 * Handles one read of a remote database node that holds ad and update-prompt settings. Grouped
 * children (Admob, StartApp, Facebook, update) are scanned for known child keys, while childless
 * children (MediationType, AlternativeMediationType, ShowAdsStatusNew) are matched directly, with
 * key matching that ignores case. Ad values go into ShakePreferences and are then committed to the
 * DoubleTapScreenOnAndOff_Appz shared preferences, while update values are set on the application
 * object. After every child is processed, the application is notified through onRemoteConfigReady
 * and the read time is stored and reported. A cancelled read instead marks ads initialized and
 * clicks the optional listener at once.
 */
package app.adconfig

import android.content.Context
import android.view.View
import app.screen.shake.ShakePreferences
import com.calbevex.doubletap.shake.volume.DoubleTapShakeVolumeScreenOnOffApplication
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import util.database.SnapshotChecks

/**
 * Reads the ad configuration from the database, stores it in ShakePreferences
 * and the shared preferences, then notifies the application.
 */
class AdConfigListener(
    val application: DoubleTapShakeVolumeScreenOnOffApplication,
    val listener: View.OnClickListener?
) : ValueEventListener {

    /**
     * Called when the read fails or is denied. It marks ads as initialized and clicks the optional
     * listener so the caller can continue without remote values. Nothing is written to shared
     * preferences and last_db_read_time is left unchanged, so whatever was persisted earlier
     * remains.
     */
    override fun onCancelled(databaseError: DatabaseError) {
        application.adsInitialized = true
        // The listener is invoked directly here, whereas onDataChange hands it to
        // onRemoteConfigReady. The argument is null because there is no clicked view, so the
        // listener must not rely on its View parameter.
        listener?.onClick(null)
        // Reports the read with the code 2, where the success path passes 1 through
        // reportReadTime.
        application.logReadTime(true, 2)
    }

    /**
     * Parses the snapshot in one pass, then notifies the application and records the read time,
     * however many keys matched.
     */
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // Called with true before any child is parsed, so it happens even when the snapshot holds
        // no recognised keys.
        DoubleTapShakeVolumeScreenOnOffApplication.updateAdsInitialized(
            application,
            true
        )
        // Child order only matters when two keys differ just in case, e.g. Admob and ADMOB: both
        // match, and the later one overwrites the ShakePreferences value and the stored
        // preference.
        for (snap in dataSnapshot.children) {
            // Nodes with children go to the grouped branches. Only childless nodes reach the
            // MediationType, AlternativeMediationType and ShowAdsStatusNew chain below, so a
            // MediationType node that has children is ignored.
            if (snap.hasChildren()) {
                // This is the acceptance test used for every entry in this method. The key must
                // match ignoring case, and the value's string form must be non-empty after
                // trimming characters up to the space (spaces and control characters) and must not
                // be the word null in any case. For example, "  " trims to length 0 and is
                // rejected, and "NULL" is rejected too.
                if (snap.key != null && snap.key!!
                        .equals("Admob", ignoreCase = true) && snap.value != null && snap.value
                        .toString().trim { it <= ' ' }.length > 0 && !snap.value.toString()
                        .equals(
                            "null",
                            ignoreCase = true
                        ) && snap.hasChildren()
                ) {
                    // Each child runs through four independent checks, one per recognised key.
                    // Because the keys differ, a child matches at most one, and unknown keys fall
                    // through silently.
                    for (snap2 in snap.children) {
                        // Each check has its own try, so an exception while reading or storing one
                        // key does not stop the other keys or later children. The error is only
                        // printed.
                        try {
                            if (snap2.key != null && snap2.key!!
                                    .equals(
                                        "Intestrial",
                                        ignoreCase = true
                                    ) && snap2.value != null && snap2.value
                                    .toString().trim { it <= ' ' }.length > 0 && !snap2.value
                                    .toString()
                                    .equals("null", ignoreCase = true)
                            ) {
                                // The value goes into ShakePreferences first and is read back as
                                // id, so the preference receives whatever ShakePreferences returns
                                // after the assignment.
                                ShakePreferences.interstitialAdUnitId = snap2.value.toString()
                                val ctx = application.applicationContext
                                val id = ShakePreferences.interstitialAdUnitId
                                // With a null context the value is kept only in ShakePreferences
                                // and is not persisted.
                                if (ctx != null) {
                                    // All entries share the private preferences file
                                    // DoubleTapScreenOnAndOff_Appz, which is fetched again for
                                    // every matched key.
                                    val prefs = ctx.getSharedPreferences(
                                            "DoubleTapScreenOnAndOff_Appz",
                                            Context.MODE_PRIVATE
                                    )
                                    val prefsEditor = prefs.edit()
                                    prefsEditor.putString("ADMOB_INTESTRIAL", id)
                                    // commit writes synchronously and its boolean result is
                                    // ignored, so a failed write goes unnoticed. Each key is
                                    // committed on its own rather than batched.
                                    prefsEditor.commit()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        try {
                            // Admob Banner1 is stored as admobBannerAdUnitId under ADMOB_BANNER.
                            // The Facebook group looks for Banner instead, so the two banner keys
                            // are not interchangeable.
                            if (snap2.key != null && snap2.key!!
                                    .equals("Banner1", ignoreCase = true) && snap2.value != null && snap2.value
                                    .toString().trim {
                                    it <= ' '
                                }.length > 0 && !snap2.value.toString()
                                    .equals("null", ignoreCase = true)
                            ) {
                                ShakePreferences.admobBannerAdUnitId = snap2.value.toString()
                                val ctx = application.applicationContext
                                val id = ShakePreferences.admobBannerAdUnitId
                                if (ctx != null) {
                                    val prefs = ctx.getSharedPreferences(
                                            "DoubleTapScreenOnAndOff_Appz",
                                            Context.MODE_PRIVATE
                                    )
                                    val prefsEditor = prefs.edit()
                                    prefsEditor.putString("ADMOB_BANNER", id)
                                    prefsEditor.commit()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        try {
                            // AppId under Admob is persisted as APPID. This is separate from the
                            // StartApp AppId handled further down, although the child key is the
                            // same.
                            if (snap2.key != null && snap2.key!!
                                    .equals("AppId", ignoreCase = true) && snap2.value != null && snap2.value
                                    .toString().trim { it <= ' ' }.length > 0 && !snap2.value.toString()
                                    .equals("null", ignoreCase = true)
                            ) {
                                ShakePreferences.appId = snap2.value.toString()
                                val ctx = application.applicationContext
                                val id = ShakePreferences.appId
                                if (ctx != null) {
                                    val prefs = ctx.getSharedPreferences(
                                            "DoubleTapScreenOnAndOff_Appz",
                                            Context.MODE_PRIVATE
                                    )
                                    val prefsEditor = prefs.edit()
                                    prefsEditor.putString("APPID", id)
                                    prefsEditor.commit()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        try {
                            // RewardAd maps to rewardedAdUnitId and the ADMOB_REWARD preference.
                            if (snap2.key != null && snap2.key!!
                                    .equals("RewardAd", ignoreCase = true) && snap2.value != null && snap2.value
                                    .toString().trim {
                                    it <= ' '
                                }.length > 0 && !snap2.value.toString()
                                    .equals("null", ignoreCase = true)
                            ) {
                                ShakePreferences.rewardedAdUnitId = snap2.value.toString()
                                val ctx = application.applicationContext
                                val id = ShakePreferences.rewardedAdUnitId
                                if (ctx != null) {
                                    val prefs = ctx.getSharedPreferences(
                                            "DoubleTapScreenOnAndOff_Appz",
                                            Context.MODE_PRIVATE
                                    )
                                    val prefsEditor = prefs.edit()
                                    prefsEditor.putString("ADMOB_REWARD", id)
                                    prefsEditor.commit()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                // This test is not chained with else to the Admob test, but the key comparisons
                // use different words, so a node enters at most one of these grouped branches.
                if (snap.key != null && snap.key!!
                        .equals("StartApp", ignoreCase = true) && snap.value != null && snap.value
                        .toString().trim { it <= ' ' }.length > 0 && !snap.value.toString()
                        .equals(
                            "null",
                            ignoreCase = true
                        ) && snap.hasChildren()
                ) {
                    // Only AppId is read from the StartApp group; any other child is skipped.
                    for (snap2 in snap.children) {
                        try {
                            if (snap2.key != null && snap2.key!!
                                    .equals("AppId", ignoreCase = true) && snap2.value != null && snap2.value
                                    .toString().trim { it <= ' ' }.length > 0 && !snap2.value
                                    .toString()
                                    .equals("null", ignoreCase = true)
                            ) {
                                // The StartApp AppId is held in startAppAppId and persisted under
                                // STARTAPPID.
                                ShakePreferences.startAppAppId = snap2.value.toString()
                                val ctx = application.applicationContext
                                val id = ShakePreferences.startAppAppId
                                if (ctx != null) {
                                    val prefs = ctx.getSharedPreferences(
                                            "DoubleTapScreenOnAndOff_Appz",
                                            Context.MODE_PRIVATE
                                    )
                                    val prefsEditor = prefs.edit()
                                    prefsEditor.putString("STARTAPPID", id)
                                    prefsEditor.commit()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                if (snap.key != null && snap.key!!
                        .equals("Facebook", ignoreCase = true) && snap.value != null && snap.value
                        .toString().trim { it <= ' ' }.length > 0 && !snap.value.toString()
                        .equals(
                            "null",
                            ignoreCase = true
                        ) && snap.hasChildren()
                ) {
                    // Reads Intestrial and Banner children into the Facebook placement fields,
                    // following the Admob loop but with FB_ preference keys.
                    for (snap2 in snap.children) {
                        try {
                            if (snap2.key != null && snap2.key!!
                                    .equals(
                                        "Intestrial",
                                        ignoreCase = true
                                    ) && snap2.value != null && snap2.value
                                    .toString().trim { it <= ' ' }.length > 0 && !snap2.value
                                    .toString()
                                    .equals("null", ignoreCase = true)
                            ) {
                                // This uses the same child key as the Admob interstitial but is
                                // stored under FB_INTESTRIAL, so the values of both networks can
                                // coexist.
                                ShakePreferences.facebookInterstitialPlacementId = snap2.value.toString()
                                val ctx = application.applicationContext
                                val id = ShakePreferences.facebookInterstitialPlacementId
                                if (ctx != null) {
                                    val prefs = ctx.getSharedPreferences(
                                            "DoubleTapScreenOnAndOff_Appz",
                                            Context.MODE_PRIVATE
                                    )
                                    val prefsEditor = prefs.edit()
                                    prefsEditor.putString("FB_INTESTRIAL", id)
                                    prefsEditor.commit()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        try {
                            if (snap2.key != null && snap2.key!!
                                    .equals("Banner", ignoreCase = true) && snap2.value != null && snap2.value
                                    .toString().trim {
                                    it <= ' '
                                }.length > 0 && !snap2.value.toString()
                                    .equals("null", ignoreCase = true)
                            ) {
                                ShakePreferences.facebookBannerPlacementId = snap2.value.toString()
                                val ctx = application.applicationContext
                                val id = ShakePreferences.facebookBannerPlacementId
                                if (ctx != null) {
                                    val prefs = ctx.getSharedPreferences(
                                            "DoubleTapScreenOnAndOff_Appz",
                                            Context.MODE_PRIVATE
                                    )
                                    val prefsEditor = prefs.edit()
                                    prefsEditor.putString("FB_BANNER", id)
                                    prefsEditor.commit()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                // Update prompt settings
                if (SnapshotChecks.isValid(snap) && snap.key.equals("update", ignoreCase = true)) {
                    // Update-prompt values are assigned straight onto the application object and,
                    // unlike the ad IDs, are not written to shared preferences here. Each child is
                    // accepted by SnapshotChecks.isValid rather than the inline checks used above.
                    for (child in snap.children) {
                        try {
                            if (SnapshotChecks.isValid(child) && child.key.equals("mandatoryVersion", ignoreCase = true)) {
                                // The value is taken as its string form with no trimming, so
                                // surrounding whitespace is kept.
                                application.mandatoryUpdateVersion = child.value.toString()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        try {
                            if (SnapshotChecks.isValid(child) && child.key.equals("optionalVersion", ignoreCase = true)) {
                                application.optionalUpdateVersion = child.value.toString()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        try {
                            if (SnapshotChecks.isValid(child) && child.key.equals("message", ignoreCase = true)) {
                                application.updateMessage = child.value.toString()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        try {
                            if (SnapshotChecks.isValid(child) && child.key.equals("buttontitile", ignoreCase = true)) {
                                application.updateButtonTitle = child.value.toString()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        try {
                            if (SnapshotChecks.isValid(child) && child.key.equals("navigationlink", ignoreCase = true)) {
                                application.updateLink = child.value.toString()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

            } else if (snap.key != null && snap.key!!.equals(
                    "MediationType",
                    ignoreCase = true
                ) && snap.value != null && snap.value.toString().trim { it <= ' ' }.length > 0 && !snap.value
                    .toString().equals("null", ignoreCase = true)
            ) {
                // MediationType is read only when it is a leaf. Its raw string is stored in adType
                // and under ADTYPE.
                ShakePreferences.adType = snap.value.toString()
                val ctx = application.applicationContext
                val id = ShakePreferences.adType
                if (ctx != null) {
                    val prefs = ctx.getSharedPreferences(
                            "DoubleTapScreenOnAndOff_Appz",
                            Context.MODE_PRIVATE
                    )
                    val prefsEditor = prefs.edit()
                    prefsEditor.putString("ADTYPE", id)
                    prefsEditor.commit()
                }
            } else if (snap.key != null && snap.key!!.equals(
                    "AlternativeMediationType",
                    ignoreCase = true
                ) && snap.value != null && snap.value
                    .toString().trim { it <= ' ' }.length > 0 && !snap.value.toString()
                    .equals(
                        "null",
                        ignoreCase = true
                    )
            ) {
                // AlternativeMediationType is stored the same way, under AD_TYPE_ALTERNATIVE.
                ShakePreferences.adTypeAlternative = snap.value.toString()
                val ctx = application.applicationContext
                val id = ShakePreferences.adTypeAlternative
                if (ctx != null) {
                    val prefs = ctx.getSharedPreferences(
                            "DoubleTapScreenOnAndOff_Appz",
                            Context.MODE_PRIVATE
                    )
                    val prefsEditor = prefs.edit()
                    prefsEditor.putString(
                        "AD_TYPE_ALTERNATIVE",
                        id
                    )
                    prefsEditor.commit()
                }
            } else if (snap.key != null && snap.key!!
                    .equals("ShowAdsStatusNew", ignoreCase = true) && snap.value != null && snap.value
                    .toString().trim { it <= ' ' }.length > 0 && !snap.value.toString()
                    .equals(
                        "null",
                        ignoreCase = true
                    )
            ) {
                // Ads are enabled only for the exact string T, because this comparison is
                // case-sensitive and untrimmed. So "t" or " T" pass the acceptance test above but
                // still yield false, and any other non-blank value such as F also disables ads.
                ShakePreferences.adsEnabled = snap.value.toString() == "T"
                val ctx = application.applicationContext
                val enabled = ShakePreferences.adsEnabled
                if (ctx != null) {
                    val prefs = ctx.getSharedPreferences(
                            "DoubleTapScreenOnAndOff_Appz",
                            Context.MODE_PRIVATE
                    )
                    val prefsEditor = prefs.edit()
                    // Stored as a boolean under show_ads_status, while the other entries are
                    // strings.
                    prefsEditor.putBoolean("show_ads_status", enabled)
                    prefsEditor.commit()
                }
            }

        }
        // Called only after the loop, so onRemoteConfigReady gets every value parsed from this
        // snapshot. The optional listener is passed along rather than clicked here.
        DoubleTapShakeVolumeScreenOnOffApplication.onRemoteConfigReady(
            application,
            listener
        )
        // The read timestamp is saved after the application is notified, in milliseconds since the
        // epoch, under last_db_read_time. With a null context it is not stored.
        val ctx = application.applicationContext
        val currentTimeInMillis = System.currentTimeMillis()
        if (ctx != null) {
            val prefs = ctx.getSharedPreferences(
                "DoubleTapScreenOnAndOff_Appz",
                Context.MODE_PRIVATE
            )
            val prefsEditor = prefs.edit()
            prefsEditor.putLong(
                "last_db_read_time",
                currentTimeInMillis
            )
            prefsEditor.commit()
        }
        // Reports the successful read with code 1, the counterpart of the 2 passed on
        // cancellation.
        DoubleTapShakeVolumeScreenOnOffApplication.reportReadTime(
            application,
            true,
            1
        )
    }
}
