/*
 * Opens the side drawer on the main screen and checks its four rows: their labels and icons, and
 * the intent each of the first three starts. Each tap opens the drawer from the menu button,
 * clicks a row by its adapter position, and checks that the drawer has closed before reading the
 * started activity. The rate row opens the market details link and stores IS_APP_RATED. The share
 * row sends plain text containing the store link. The feedback row wraps a mailto intent in a
 * chooser.
 */
package com.calbevex.doubletap.shake.volume

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SideMenuTest {
    @Before
    fun setUp() = TestSupport.resetStatics()

    @Test
    fun menuRowsRateShareAndFeedback() {
        val main = Robolectric.buildActivity(MainLandingPageActivity::class.java).setup().get()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The <fragment> tag gives its id to the fragment's root, the RecyclerView.
        val rows = main.findViewById<RecyclerView>(R.id.side_nav_fragment)
        // Robolectric draws no frames, so the drawer's slide is stepped by hand as a frame would.
        fun settle() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // computeScroll moves the drawer's scroller forward once the time has passed, and the
            // next idle runs what it posts.
            drawer.computeScroll()
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun tap(position: Int): Intent {
            main.findViewById<View>(R.id.im_menu).performClick()
            settle()
            assertTrue(drawer.isDrawerOpen(GravityCompat.START))
            // The !! fails the test if the row at that position has no view holder.
            rows.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            settle()
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
            return shadowOf(main).nextStartedActivity
        }
        // Only the first four positions are checked, and the fourth row is never tapped.
        val rowViews = (0 until 4).map { rows.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf(R.string.side_nav_rate, R.string.side_nav_share, R.string.side_nav_feed_back, R.string.uninstall_app).map(main::getString),
            rowViews.map { it.findViewById<TextView>(R.id.tv_side_nav_name).text.toString() })
        assertEquals(listOf(R.drawable.ic_star_rate, R.drawable.ic_share, R.drawable.ic_feedback, R.drawable.ic_delete),
            rowViews.map { shadowOf(it.findViewById<ImageView>(R.id.iv_side_nav_icon).drawable).createdFromResId })

        val rate = tap(0)
        assertEquals("market://details?id=" + main.packageName, rate.dataString)
        assertTrue(TestSupport.prefs().getBoolean("IS_APP_RATED", false))
        val share = tap(1)
        assertEquals("text/plain", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://play.google.com/store/apps/details?id=" + main.packageName))
        val chooser = tap(2)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the mail intent as EXTRA_INTENT; this typed getParcelableExtra
        // overload needs API 33.
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(mail.dataString!!.startsWith("mailto:"))
        assertTrue(mail.dataString!!.contains("?subject=Feedback: Double Tap Screen On Off&body="))
        // The mail body carries device model and app version labels.
        assertTrue(mail.dataString!!.contains("Mobile model") && mail.dataString!!.contains("App version"))
    }
}
