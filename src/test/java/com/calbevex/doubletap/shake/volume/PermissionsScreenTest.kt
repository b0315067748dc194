/*
 * Covers the permissions screen and the permission rows on the main screen under Robolectric. Each
 * row on the permissions screen shows "Enable now" or "Done" from the state read when the screen
 * resumes. An enabled row opens its settings screen for a result under its own request code, while
 * the accessibility row first shows a dialog that explains the request. On the main screen, the
 * accessibility row opens settings only while the service is off. The auto-start row and its
 * dialog appear for the manufacturer set through ShadowBuild and stay hidden for the default one.
 */
package com.calbevex.doubletap.shake.volume

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.adconfig.ViewIds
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
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The permissions screen, the accessibility row and the auto-start dialog. */
@RunWith(RobolectricTestRunner::class)
class PermissionsScreenTest {
    @Before fun setUp() = TestSupport.resetStatics()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Idles the main looper after the click so posted handlers run.
     */
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Labels of the three permission rows in a fixed order: accessibility, usage access, then
     * overlay.
     */
    private fun rows(a: Activity) = listOf(ViewIds.btn_device_admin, ViewIds.btn_usage_acces, ViewIds.btn_draw_overlay).map { a.text(it) }

    @Test fun rowsShowRealStateOpenTheirSettingsAndRefreshOnResume() {
        val controller = Robolectric.buildActivity(AppPermissionsRequestActivity::class.java).setup()
        val a = controller.get()
        assertEquals("Accessibility", a.text(ViewIds.tv_header_device_admin))
        // With nothing granted, every row offers to enable.
        assertEquals(List(3) { "Enable now" }, rows(a))
        a.click(ViewIds.btn_usage_acces)
        val usage = shadowOf(a).nextStartedActivityForResult
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS to 222, usage.intent.action to usage.requestCode)
        a.click(ViewIds.btn_draw_overlay)
        val overlay = shadowOf(a).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to 333, overlay.intent.action to overlay.requestCode)
        // The overlay request names this app's package so settings opens the entry for this app.
        assertEquals(Uri.parse("package:" + a.packageName), overlay.intent.data)
        // On P and later the accessibility row explains first; "agree" opens the settings screen.
        shadowOf(a).clearNextStartedActivities()
        a.click(ViewIds.btn_device_admin)
        assertNull(shadowOf(a).nextStartedActivity)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_upgrade).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).nextStartedActivity.action)

        TestSupport.grantAll()
        // A pause and resume after grantAll is what turns every row to "Done".
        controller.pause().resume()
        assertEquals(List(3) { "Done" }, rows(a))
        a.click(ViewIds.btn_usage_acces)
        a.click(ViewIds.btn_draw_overlay)
        // Rows that are already granted open nothing when tapped.
        assertNull(shadowOf(a).nextStartedActivity)
        a.click(ViewIds.rl_home_back)
        // The back row finishes the screen.
        assertTrue(a.isFinishing)
    }

    @Test fun accessibilityRowOpensSettingsWhileOffAndSaysSoWhenOn() {
        val controller = Robolectric.buildActivity(MainLandingPageActivity::class.java).setup()
        val a = controller.get()
        // The auto-start row stays hidden for the default manufacturer.
        assertEquals(View.GONE, a.findViewById<View>(ViewIds.rel_lay_settings).visibility)
        a.click(ViewIds.rel_accesbility)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).nextStartedActivity.action)
        // Settings opens, and a toast asks for the permission.
        assertEquals(a.getString(R.string.req_access_perm), ShadowToast.getTextOfLatestToast())
        TestSupport.setAccessibility(true)
        controller.pause().resume()
        assertTrue(a.findViewById<SwitchCompat>(ViewIds.accesbility_switch).isChecked)
        a.click(ViewIds.rel_accesbility)
        assertNull(shadowOf(a).nextStartedActivity)
        // Once the service is on, the same row opens nothing and shows a different toast.
        assertEquals(a.getString(R.string.manadatory_perm), ShadowToast.getTextOfLatestToast())
    }

    @Test fun autoStartRowAndDialogShowOnXiaomiOnly() {
        ShadowBuild.setManufacturer("Xiaomi")
        TestSupport.grantAll()
        val a = Robolectric.buildActivity(MainLandingPageActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, a.findViewById<View>(ViewIds.rel_lay_settings).visibility)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Please open Auto start settings, find this app Double Tap Screen On Off.",
            dialog.findViewById<TextView>(R.id.tv_upgrade_account).text.toString())
        dialog.findViewById<View>(R.id.btn_upgrade).performClick()
        assertFalse(dialog.isShowing)
        // Dismissing the dialog through its button stores IS_IN_APP_SETTINGS_SHOWN_AUTO_START.
        assertTrue(TestSupport.prefs().getBoolean("IS_IN_APP_SETTINGS_SHOWN_AUTO_START", false))
        a.click(ViewIds.rel_lay_settings)
        // The row still opens the dialog after that flag is stored.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
