/*
 * Builds the side drawer's menu and handles taps on it. When the view is created, setUpViews gives
 * the RecyclerView a vertical layout manager and sideNavAdapter, then fills the adapter from
 * prepareNavItems, which tags each entry with a numeric id. A tap reaches onItemClick through the
 * lambda passed to the adapter. onItemClick casts the host to MainLandingPageActivity, closes the
 * drawer if one is found, and branches on the item id to rate, share, send feedback or start the
 * uninstall path. The fragment therefore works only inside MainLandingPageActivity, and the ids in
 * both methods must agree.
 */
package com.calbevex.doubletap.shake.volume.sidenav

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calbevex.doubletap.shake.volume.MainLandingPageActivity
import com.calbevex.doubletap.shake.volume.R

import common.extensions.showToast

class SideNavFragment : Fragment() {

    /**
     * Created with the fragment instance, before any view exists; the lambda forwards each tap's
     * position and item to onItemClick, which ignores the position.
     */
    val sideNavAdapter =
        SideNavAdapter { position, item -> onItemClick(position, item) }

    private fun onItemClick(position: Int, item: SideNavItem) {
        // Unchecked cast: hosting this fragment in any other activity throws ClassCastException on
        // the first tap.
        val mainActivity = activity as MainLandingPageActivity
        val drawer: DrawerLayout? =
            mainActivity.findviewCached(R.id.drawer_layout) as DrawerLayout?
        if (drawer != null) {
            // Throws IllegalArgumentException when no drawer is found for the gravity
            drawer.closeDrawer(GravityCompat.START, true)
        }
        // Ids here must match those assigned in prepareNavItems; an id with no branch only closes
        // the drawer.
        when (item.id) {
            //Rate
            2 -> {
                mainActivity.showToast(mainActivity.getString(R.string.thanks_msg))
                // The rated flag is committed synchronously before the store is opened.
                val editor = mainActivity.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                editor.putBoolean("IS_APP_RATED", true)
                editor.commit()
                val marketIntent = Intent(Intent.ACTION_VIEW)
                // Tries the market: scheme first; if no app handles it, ActivityNotFoundException
                // leads to the same intent pointed at the web store page, and a failure of that
                // second start is not caught here.
                try {
                    marketIntent.data = Uri.parse("market://details?id=" + mainActivity.packageName)
                    mainActivity.startActivity(marketIntent)
                } catch (anfe: android.content.ActivityNotFoundException) {
                    marketIntent.data =
                        Uri.parse("https://play.google.com/store/apps/details?id=" + mainActivity.packageName + "&h=en")
                    mainActivity.startActivity(marketIntent)
                }
            }
            //Share
            3 -> {
                val appName = mainActivity.resources.getString(R.string.app_name)
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.action = Intent.ACTION_SEND
                sharingIntent.putExtra(Intent.EXTRA_TITLE, appName)
                sharingIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    appName + " is a awesome app that reduces the usage of Power button. We can easily lock the device with Double Tap or Shake. I like the app and want you to  give it a try. " + "\n" +
                            " https://play.google.com/store/apps/details?id=" + mainActivity.packageName + "&h=en"
                )
                sharingIntent.type = "text/plain"
                mainActivity.startActivity(sharingIntent)
            }
            //FeedBack
            4 -> {
                var pInfo: PackageInfo? = null
                // ACTION_SENDTO with a mailto: URI offers only apps that handle mailto: links.
                val emailIntent = Intent(Intent.ACTION_SENDTO);

                try {
                    pInfo = mainActivity.packageManager.getPackageInfo(
                        mainActivity.getPackageName(),
                        0
                    )
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
                val versionName = pInfo!!.versionName;
                val androidVersion = Build.VERSION.RELEASE;
                var mobileName = "";
                try {
                    val manufacturer = Build.MANUFACTURER
                    val model = Build.MODEL
                    // Avoids repeating the brand: with manufacturer "Google" and model "Google
                    // Pixel" the model is used alone, while with a model not starting with the
                    // manufacturer, compared case-sensitively, the result is
                    // capitalizeFirst(manufacturer), a space, then the model.
                    if (model.startsWith(manufacturer, false)) {
                        mobileName = mainActivity.capitalizeFirst(model)
                    } else {
                        mobileName = mainActivity.capitalizeFirst(manufacturer) + " " + model
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // trimIndent strips the common indentation and the blank first and last lines, so
                // the body starts with two empty lines followed by app name, model, app version
                // and Android version. Only the recipient is passed through Uri.encode; the
                // subject and body are inserted as they are.
                val mailto = """
            mailto:${Uri.encode(mainActivity.resources.getString(R.string.mail))}?subject=${mainActivity.resources.getString(R.string.email_subject)}${mainActivity.resources.getString(R.string.app_name)}&body=
            
            
            App name : ${mainActivity.resources.getString(R.string.app_name)}
            Mobile model : $mobileName
            App version : $versionName
            Android version : $androidVersion
            """.trimIndent()

                emailIntent.data = Uri.parse(mailto);
                mainActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."))
            }
            //UnInstall
            5 -> {
                // Stores 3 in the activity's pendingFeature before calling either activity method;
                // which method runs depends on uninstallUnlocked.
                mainActivity.pendingFeature = 3
                if (mainActivity.uninstallUnlocked) mainActivity.showCommonDialog() else mainActivity.showAdOrProceed()
            }
        }
    }

    /**
     * Builds four entries in display order with ids 2 to 5; these ids, not list positions, select
     * the branch in onItemClick.
     */
    private fun prepareNavItems(): List<SideNavItem> {
        val list = ArrayList<SideNavItem>()

        list.add(SideNavItem(2, getString(R.string.side_nav_rate), R.drawable.ic_star_rate))

        list.add(SideNavItem(3, getString(R.string.side_nav_share), R.drawable.ic_share))

        list.add(SideNavItem(4, getString(R.string.side_nav_feed_back), R.drawable.ic_feedback))

        // Chooses the uninstall label by API level: Android P (API 28) and above get
        // uninstall_app, older releases get uninstalltxt.
        val uninstallLabel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getResources().getString(R.string.uninstall_app)
        } else {
            getResources().getString(R.string.uninstalltxt)
        }
        list.add(SideNavItem(5, uninstallLabel, R.drawable.ic_delete))
        return list

    }

    /**
     * setup views with initial data
     */
    private fun setUpViews() {
        // The safe calls make each step a no-op if the view or RecyclerView is absent; called from
        // onViewCreated, the view returned by onCreateView is present.
        view?.findViewById<RecyclerView>(R.id.rv_side_nav_options).apply {
            this?.layoutManager = LinearLayoutManager(
                requireActivity(),
                LinearLayoutManager.VERTICAL,
                false
            )
        }

        view?.findViewById<RecyclerView>(R.id.rv_side_nav_options).apply {
            this?.adapter = sideNavAdapter
        }
        // Items are built here, while the fragment is attached, because getString in
        // prepareNavItems needs a context.
        sideNavAdapter.setNavItemsData(prepareNavItems())

    }

    /**
     * Inflates without attaching to container; the fragment manager adds the returned view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_side_nav, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpViews()

    }

}
