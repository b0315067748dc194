/*
 * Checks the back-press counter kept in IS_APP_RATED_COUNT and the rate dialog it brings up. A
 * back press adds one to the count and exits. Once the count has reached five, a back press shows
 * the dialog instead. The dialog's rate button opens the store page and stores IS_APP_RATED, and
 * its cancel button exits and resets the count to 0.
 */
package com.calbevex.doubletap.shake.volume

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RateDialogTest {
    @Before
    fun setUp() = TestSupport.resetStatics()

    private fun main() = Robolectric.buildActivity(MainLandingPageActivity::class.java).setup().get()

    /**
     * The default of -1 tells a missing key apart from a stored 0.
     */
    private fun count() = TestSupport.prefs().getInt("IS_APP_RATED_COUNT", -1)

    @Test
    fun backCountsExitsAndFifthShowsRateDialog() {
        TestSupport.prefs().edit().putInt("IS_APP_RATED_COUNT", 4).commit()
        val first = main()
        first.onBackPressed()
        assertTrue(first.isFinishing)
        // A stored 4 becomes 5, and the app exits without showing a dialog.
        assertEquals(5, count())

        val second = main()
        second.onBackPressed()
        assertFalse(second.isFinishing)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(second.getString(R.string.ratetxt1), dialog.findViewById<TextView>(R.id.tv_upgrade_account).text.toString())
        val rateUs = dialog.findViewById<TextView>(R.id.btn_upgrade)
        assertEquals(second.getString(R.string.RateUs), rateUs.text.toString())
        rateUs.performClick()
        // The rate button opens the store details page for this package.
        assertTrue(shadowOf(second).nextStartedActivity.dataString!!.startsWith("https://play.google.com/store/apps/details?id=" + second.packageName))
        assertTrue(TestSupport.prefs().getBoolean("IS_APP_RATED", false))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun quitWrapsCountAndRatedOrLoadingSkipsDialog() {
        TestSupport.prefs().edit().putInt("IS_APP_RATED_COUNT", 5).commit()
        val quitting = main()
        quitting.onBackPressed()
        // btn_cancel is the quit choice: it finishes the activity and resets the count to 0.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_cancel).performClick()
        assertTrue(quitting.isFinishing)
        assertEquals(0, count())

        // Clears the recorded dialogs so the null checks below see only new ones.
        ShadowDialog.reset()
        TestSupport.prefs().edit().putInt("IS_APP_RATED_COUNT", 5).commit()
        val loading = main()
        // While the loading view is visible, back does nothing: no exit and no dialog.
        loading.setLoadingVisible(true)
        loading.onBackPressed()
        assertFalse(loading.isFinishing)
        assertNull(ShadowDialog.getLatestDialog())

        TestSupport.prefs().edit().putBoolean("IS_APP_RATED", true).commit()
        val rated = main()
        rated.onBackPressed()
        assertTrue(rated.isFinishing)
        assertNull(ShadowDialog.getLatestDialog())
        // Once the app is rated, the dialog is skipped and the count is not advanced, so it stays
        // at 5.
        assertEquals(5, count())
    }
}
