/*
 * Loads banner, interstitial and rewarded ads from the Google Mobile Ads and Facebook Audience
 * Network libraries, and chains them so that one network's load failure asks for an ad from the
 * other network. setDefaults must run before any load, because showAd and the loaders read its
 * lateinit unit ids and network names, and reading one before it is set throws. showAd picks the
 * network from globalAdTypeAlternative. The banner and interstitial listeners call showAd back on
 * failure, passing their own network as from, which ends the chain when that network is the
 * alternative. Rewarded ads go through loadRewardedAd, whose load and dismiss listeners share the
 * retry count and the earned flag kept on this object.
 */
package app.ads

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.AdSize as AdmobAdSize
import com.google.android.gms.ads.AdView as AdmobAdView
import com.google.android.gms.ads.interstitial.InterstitialAd as AdmobInterstitialAd
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

object AdManager {
    /**
     * Built once by loadFacebookInterstitial and then reused; its listener reloads it after a
     * dismiss or a click.
     */
    lateinit var globalFacebookInterstitialAd: com.facebook.ads.InterstitialAd
    /**
     * showAd starts an AdMob interstitial load only while this is null.
     */
    var admobInterstitialAd: AdmobInterstitialAd? = null
    /**
     * Set by a successful rewarded load and cleared by a failed load or a dismiss.
     */
    var admobRewardedAd: RewardedAd? = null

    lateinit var globalFacebookBanner: String
    lateinit var globalFacebookInterstitial: String
    lateinit var globalAdmobReward: String
    lateinit var globalAdmobBanner: String
    lateinit var globalAdmobInterstitial: String
    /**
     * showAd compares this with from ignoring case, but its network branches compare it exactly,
     * so a value such as "Admob" loads nothing.
     */
    lateinit var globalAdTypeAlternative: String
    /**
     * Read only when the alternative is facebook and the Facebook check fails: "startapp", in any
     * case, then loads AdMob ads instead.
     */
    lateinit var globalAdType: String

    /**
     * Stores the ad networks and unit ids that every load reads. The flag keeps the call's order;
     * each call replaces all the values.
     */
    fun setDefaults(
        enabled: Boolean,
        adType: String,
        adTypeAlternative: String,
        admobInterstitial: String,
        admobBanner: String,
        facebookInterstitial: String,
        facebookBanner: String,
        admobReward: String
    ) {
        globalAdType = adType
        globalAdTypeAlternative = adTypeAlternative
        globalAdmobInterstitial = admobInterstitial
        globalAdmobBanner = admobBanner
        globalFacebookInterstitial = facebookInterstitial
        globalFacebookBanner = facebookBanner
        globalAdmobReward = admobReward
    }

    /**
     * Counts failed loads in a row and is shared by every rewarded load in progress. It is reset
     * to 0 by a successful load or after the eighth failure.
     */
    var rewardLoadAttempts = 0
    /**
     * Set by the reward callback while an ad shows; the dismiss listener reads it to decide
     * whether successBlock runs.
     */
    var rewardEarned = false

    /**
     * Called from the show callback in RewardLoadListener.onAdLoaded; the item's type and amount
     * are not read.
     */
    fun onRewardEarned(rewardItem: RewardItem) {
        rewardEarned = true
    }

    /**
     * Loads a banner into adContainer when subType is "bannerAd" in any case, and an interstitial
     * otherwise. A banner needs a non-null adContainer, and without one nothing loads. A null
     * isTab counts as false.
     */
    fun showAd(
        context: Context,
        from: String,
        subType: String,
        screenName: String,
        adContainer: ViewGroup? = null,
        isTab: Boolean? = false,
    ) {
        when {
            // A call whose from names the alternative network does nothing, so a fallback started
            // by that network's own failure listener ends here instead of loading that network
            // again.
            from.equals(globalAdTypeAlternative, ignoreCase = true) -> return

            // AdMob loads only when both its interstitial id and its banner id are non-blank,
            // whichever of the two is asked for.
            globalAdTypeAlternative == "admob" -> {
                if (!globalAdmobInterstitial.isBlank()
                    && !globalAdmobBanner.isBlank()
                ) {
                    if (subType.equals("bannerAd", ignoreCase = true)) {
                        adContainer?.let {
                            loadAdmobBanner(screenName, WeakReference(context), it, isTab)
                        }
                    } else {
                        val contextWeak = WeakReference(context)

                        // The load is skipped while an interstitial is held or once the context
                        // has been collected.
                        if (admobInterstitialAd == null && contextWeak.get() != null) {
                            val adRequest = AdRequest.Builder().build()
                            AdmobInterstitialAd.load(
                                contextWeak.get()!!,
                                globalAdmobInterstitial,
                                adRequest,
                                AdmobLoadListener(screenName, contextWeak)
                            )
                        }
                    }
                }
            }

            globalAdTypeAlternative == "startapp" -> {
                // no ad is loaded for this network
                if (subType.equals("bannerAd", ignoreCase = true)) {
                } else {
                }
            }

            globalAdTypeAlternative == "facebook" -> {
                // The repeated network check is always true inside this branch, so only
                // AdHelper.isFacebookInstalled decides between Facebook and the branches below.
                if (globalAdTypeAlternative.equals("facebook", ignoreCase = true)
                    && AdHelper.isFacebookInstalled(context)
                ) {
                    if (subType.equals("bannerAd", ignoreCase = true)) {
                        adContainer?.let {
                            val contextWeak = WeakReference(context)
                            // Tablets get a taller banner chosen by screen height in pixels: above
                            // 1820 the 250 rectangle, above 1500 the 90 banner, and otherwise 50.
                            // For example, a tablet 1600 pixels high gets BANNER_HEIGHT_90, and a
                            // phone of any height gets 50. A collected context counts as height 0.
                            val adSize = if (isTab == true &&
                                (contextWeak.get()?.resources?.displayMetrics?.heightPixels
                                    ?: 0) > 1820
                            ) {
                                AdSize.RECTANGLE_HEIGHT_250
                            } else if (isTab == true &&
                                (contextWeak.get()?.resources?.displayMetrics?.heightPixels
                                    ?: 0) > 1500
                            ) {
                                AdSize.BANNER_HEIGHT_90
                            } else {
                                AdSize.BANNER_HEIGHT_50
                            }

                            val adView = AdView(
                                contextWeak.get(),
                                globalFacebookBanner,
                                adSize
                            )
                            // The Facebook view joins the container before it loads, while the
                            // AdMob banner is added only after its load succeeds.
                            it.addView(adView)
                            // Its failure handler calls showAd with from "facebook", and while
                            // facebook is the alternative that call returns at once.
                            adView.setAdListener(
                                FacebookBannerFallbackListener(contextWeak, screenName, it, isTab)
                            )
                            adView.loadAd()
                        }
                    } else {
                        loadFacebookInterstitial(screenName, WeakReference(context))
                    }
                } else if (globalAdType.equals("startapp", ignoreCase = true)) {
                    if (subType.equals("bannerAd", ignoreCase = true)) {
                        adContainer?.let {
                            loadAdmobBanner(screenName, WeakReference(context), it, isTab)
                        }
                    } else {
                        val contextWeak = WeakReference(context)

                        // Skipped while an interstitial is held or once the context is gone.
                        if (admobInterstitialAd == null && contextWeak.get() != null) {
                            val adRequest = AdRequest.Builder().build()
                            AdmobInterstitialAd.load(
                                contextWeak.get()!!,
                                globalAdmobInterstitial,
                                adRequest,
                                AdmobLoadListener(screenName, contextWeak)
                            )
                        }
                    }
                } else {
                    // no ad is loaded for this network
                    if (subType.equals("bannerAd", ignoreCase = true)) {
                    } else {
                    }
                }
            }
        }
    }

    /**
     * The interstitial is built and loaded on the first call. Later calls load it again only while
     * it holds no ad, so a failed load is retried.
     */
    fun loadFacebookInterstitial(screenName: String, context: WeakReference<Context>) {
        // isInitialized tells a first call from a later one, since the lateinit field has no null
        // state.
        if (!::globalFacebookInterstitialAd.isInitialized) {
            globalFacebookInterstitialAd = InterstitialAd(context.get(), globalFacebookInterstitial)
            globalFacebookInterstitialAd.setAdListener(
                FacebookInterstitialListener(context, screenName)
            )
            globalFacebookInterstitialAd.loadAd()
        } else if (!globalFacebookInterstitialAd.isAdLoaded) {
            globalFacebookInterstitialAd.loadAd()
        }
    }

    fun loadAdmobBanner(
        screenName: String,
        context: WeakReference<Context>,
        view: ViewGroup,
        isTab: Boolean?
    ) {
        // Nothing loads once the context has been collected.
        if (context.get() != null) {
            val adView = AdmobAdView(context.get()!!)
            adView.setAdUnitId(globalAdmobBanner)

            // Uses the same height steps as the Facebook banner: above 1820 pixels a tablet gets
            // MEDIUM_RECTANGLE, above 1500 it gets LARGE_BANNER, and every other case gets BANNER.
            when {
                isTab == true &&
                        (context.get()?.resources?.displayMetrics?.heightPixels ?: 0) > 1820 -> {
                    adView.setAdSize(AdmobAdSize.MEDIUM_RECTANGLE)
                }

                isTab == true &&
                        (context.get()?.resources?.displayMetrics?.heightPixels ?: 0) > 1500 -> {
                    adView.setAdSize(AdmobAdSize.LARGE_BANNER)
                }

                isTab == true -> {
                    adView.setAdSize(AdmobAdSize.BANNER)
                }

                else -> {
                    adView.setAdSize(AdmobAdSize.BANNER)
                }
            }

            adView.loadAd(AdRequest.Builder().build())
            adView.setAdListener(
                AdmobBannerListener(context, screenName, view, isTab, adView)
            )
        }
    }

    /**
     * Adds the AdMob banner to the container only once it has loaded, and passes a failure on to
     * showAd.
     */
    private class AdmobBannerListener(
        private val context: WeakReference<Context>,
        private val screenName: String,
        private val view: ViewGroup,
        private val isTab: Boolean?,
        private val adView: AdmobAdView
    ) : AdListener() {
        override fun onAdFailedToLoad(error: LoadAdError) {
            // Passing from "admob" ends the chain when admob is the alternative; with facebook as
            // the alternative, the banner is tried on Facebook instead.
            context.get()?.let { ctx ->
                showAd(ctx, "admob", "bannerAd", screenName, view, isTab)
            }
            AdHelper.logFirebaseEvents(
                "admob_banner_total_fail",
                AdHelper.buildBannerEventName(screenName, false, "admob")
            )
        }

        override fun onAdLoaded() {
            // Clearing the container first keeps a single banner in it, replacing any view added
            // earlier, including a Facebook view that showAd adds before its load.
            view.removeAllViews()
            view.addView(adView)
            AdHelper.logFirebaseEvents(
                "admob_banner_total_showed",
                AdHelper.buildBannerEventName(screenName, true, "admob")
            )
        }
    }

    /**
     * Reloads the shared Facebook interstitial after each dismiss or click. On an error it asks
     * showAd for the other network's interstitial.
     */
    private class FacebookInterstitialListener(
        private val context: WeakReference<Context>,
        private val screenName: String
    ) : AdListener(), InterstitialAdListener {

        override fun onInterstitialDisplayed(ad: Ad?) = Unit

        override fun onInterstitialDismissed(ad: Ad?) {
            globalFacebookInterstitialAd.loadAd()
        }

        override fun onError(ad: Ad?, adError: AdError?) {
            // The subtype is not "bannerAd", so showAd takes its interstitial path; with facebook
            // as the alternative it returns at once.
            context.get()?.let { ctx ->
                showAd(ctx, "facebook", "intestrialAd", screenName)
            }
            AdHelper.logFirebaseEvents(
                "facebook_intestrial_total_fail",
                AdHelper.getInterstitialEventName(screenName, false, "facebook")
            )
        }

        override fun onAdLoaded(ad: Ad?) = Unit

        override fun onAdClicked(ad: Ad?) {
            globalFacebookInterstitialAd.loadAd()
        }

        override fun onLoggingImpression(ad: Ad?) = Unit
    }

    /**
     * One instance is made per loadRewardedAd call, and shouldShow belongs to that call alone.
     */
    private class RewardLoadListener(
        private val screenName: String,
        private val contextRef: WeakReference<Activity>,
        private val successBlock: () -> Unit,
        private val loadingBlock: (Boolean) -> Unit,
        private val noAdCallback: () -> Unit,
        private val dismissListener: RewardDismissListener,
        private val shouldShow: Ref.BooleanRef
    ) : RewardedAdLoadCallback() {

        /**
         * rewardEarned is cleared so a stale reward cannot trigger successBlock later.
         */
        override fun onAdFailedToLoad(error: LoadAdError) {
            // Any held ad is dropped, so a failed reload also clears an ad kept from an earlier
            // load.
            admobRewardedAd = null
            rewardLoadAttempts += 1
            rewardEarned = false

            // Counting from 0, eight failed loads in a row give up, report no ad (only to a load
            // that was asked to show) and reset the count for the next request. Retries keep this
            // load's show flag.
            if (rewardLoadAttempts < 8) {
                // Each retry of a showing load calls loadingBlock(true) again before it loads.
                loadRewardedAd(screenName, contextRef, successBlock, loadingBlock, noAdCallback, shouldShow.element)
            } else {
                loadingBlock(false)
                if (shouldShow.element) noAdCallback()
                rewardLoadAttempts = 0
            }

            AdHelper.logFirebaseEvents(
                "admob_reward_ad_fail",
                AdHelper.buildRewardEventName(screenName, false, "admob")
            )
        }

        override fun onAdLoaded(rewardedAd: RewardedAd) {
            // The ad is stored even when it is not shown, and the next successful load replaces
            // it.
            admobRewardedAd = rewardedAd

            // Attaching the dismiss listener before the show lets successBlock and the preload run
            // once the user closes the ad.
            rewardedAd.fullScreenContentCallback = dismissListener
            rewardEarned = false
            rewardLoadAttempts = 0

            // The flag is cleared before showing so this load shows its ad at most once. Once the
            // activity is gone the ad is only kept for the next request.
            val activity = contextRef.get()
            if (shouldShow.element && admobRewardedAd != null && activity != null) {
                shouldShow.element = false

                loadingBlock(false)
                rewardEarned = false

                // The reward callback sets rewardEarned, which the dismiss listener reads after
                // the ad closes.
                admobRewardedAd?.show(
                    activity
                ) { reward -> onRewardEarned(reward) }

                AdHelper.logFirebaseEvents(
                    "admob_reward_ad_show",
                    AdHelper.buildRewardEventName(screenName, true, "admob")
                )
            }
        }
    }

    /**
     * Built for each load request and attached to the ad that this request loads.
     */
    private class RewardDismissListener(
        private val successBlock: () -> Unit,
        private val screenName: String,
        private val contextRef: WeakReference<Activity>,
        private val loadingBlock: (Boolean) -> Unit,
        private val noAdCallback: () -> Unit
    ) : FullScreenContentCallback() {

        /**
         * successBlock runs only if the reward callback fired before dismissal. A new ad is then
         * preloaded without showing.
         */
        override fun onAdDismissedFullScreenContent() {
            admobRewardedAd = null

            if (rewardEarned) {
                successBlock()
            }

            // The preload passes false, so it raises no loading state and never calls
            // noAdCallback, even if all eight tries fail.
            loadRewardedAd(
                screenName,
                contextRef,
                successBlock,
                loadingBlock,
                noAdCallback,
                false
            )
        }
    }

    fun loadRewardedAd(
        screenName: String,
        context: WeakReference<Activity>,
        successBlock: () -> Unit,
        loadingBlock: (Boolean) -> Unit,
        noAdCallback: () -> Unit,
        isShow: Boolean
    ) {
        // Held in a Ref so that onAdLoaded clears the same flag the listener reads, not a copy
        // taken when the listener was built.
        val shouldShow = Ref.BooleanRef().apply { element = isShow }

        // The loading state is raised before any work, only for a load that is to show. Every path
        // ends it with loadingBlock(false) when an ad shows or the retries run out.
        if (isShow) loadingBlock(true)

        val dismissListener = RewardDismissListener(
            successBlock,
            screenName,
            context,
            loadingBlock,
            noAdCallback
        )

        val adRequest = AdManagerAdRequest.Builder().build()
        // Nothing is loaded once the activity has been collected.
        val activity: Context = context.get() ?: return
        val adUnitId = globalAdmobReward

        val loadListener = RewardLoadListener(
            screenName,
            context,
            successBlock,
            loadingBlock,
            noAdCallback,
            dismissListener,
            shouldShow
        )

        // The result reaches loadListener, which stores the ad, retries, or reports through the
        // callbacks.
        RewardedAd.load(activity, adUnitId, adRequest, loadListener)
    }
}
