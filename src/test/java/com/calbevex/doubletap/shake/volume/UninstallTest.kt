/*
 * Checks both uninstall entry points on the landing page, the uninstall row and the fourth
 * side-menu row. Each must start ACTION_DELETE with a package: URI naming this app.
 */
package com.calbevex.doubletap.shake.volume

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UninstallTest {
    @Before
    fun setUp() = TestSupport.resetStatics()

    @Test
    fun uninstallRowAndSideMenuOpenSystemUninstall() {
        val main = Robolectric.buildActivity(MainLandingPageActivity::class.java).setup().get()
        main.findViewById<View>(R.id.rel_uninstall).performClick()
        assertUninstall(shadowOf(main).nextStartedActivity, main)

        // Opening without animation and idling lets the drawer's RecyclerView lay out its rows, so
        // a holder exists for position 3.
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        shadowOf(Looper.getMainLooper()).idle()
        // Position 3 is the fourth row; a missing holder fails the test at !!.
        main.findViewById<RecyclerView>(R.id.side_nav_fragment) // the fragment's RecyclerView
            .findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        assertUninstall(shadowOf(main).nextStartedActivity, main)
    }

    private fun assertUninstall(intent: Intent, main: MainLandingPageActivity) {
        assertEquals(Intent.ACTION_DELETE, intent.action)
        assertEquals("package:" + main.packageName, intent.dataString)
    }
}
