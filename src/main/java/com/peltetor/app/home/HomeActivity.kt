/*
 * Shows status media files in a two-column grid, with drawer menu actions, banner and interstitial
 * ads, a rating prompt and a storage-permission flow around it. Every load goes through
 * LoadStatusesTask. The activity passes a mode code, listStatusFiles reads the matching directory
 * off the main thread, and onPostExecute hands the list to statusAdapter, or shows the help dialog
 * when the list is empty. Mode 13 keeps images and mode 12 keeps videos from the WhatsApp
 * .Statuses folder, while mode 15 keeps every file in statusSaver. onCreate must build
 * statusAdapter and mInterstitialAd before any task result or ad callback reads them.
 */
package com.peltetor.app.home

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.Gravity
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.peltetor.app.R
import com.peltetor.app.util.MediaFileUtils
import com.peltetor.app.util.MessageDialog
import com.peltetor.app.util.RootViewHelper

import hotchemi.android.rate.AppRate

import org.apache.commons.io.comparator.LastModifiedFileComparator

import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Arrays

class HomeActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, StatusViewCallback {
    /**
     * Assigned in onCreate, so calling showInterstitialAd before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Set in onCreate before the first task runs, because onPostExecute reads it through the weak
     * activity reference.
     */
    private lateinit var statusAdapter: StatusAdapter

    /**
     * Sends plain text holding the store link through an implicit ACTION_SEND, with no chooser
     * wrapped around it.
     */
    private fun shareApp() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.share_app_text, "https://play.google.com/store/apps/details?id=com.peltetor.app"))
        sendIntent.type = "text/plain"
        startActivity(sendIntent)
    }

    lateinit var drawerLayout: DrawerLayout
    lateinit var navView: NavigationView

    /**
     * The images and video tabs hide the banner and the saved tab shows it, so this runs on every
     * bottom-tab switch.
     */
    private fun updateViewAdForVisibility(visibilityValue:Int)
    {
        val mAdView = findViewById<AdView>(R.id.adView)
        mAdView.setVisibility(visibilityValue)

    }


    /**
     * Before loading, each tab tap asks again for storage permission on API 23 and up. Returning
     * true marks the tapped item as selected, and an unknown id returns false so the selection
     * stays where it was.
     */
    private val navItemListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestStoragePermission()
            }
            when (item.itemId) {
                R.id.navigation_images -> {
                    updateViewAdForVisibility(View.GONE)
                    StatusTasks.LoadStatusesTask(this@HomeActivity).execute(13)
                    return true
                }
                R.id.navigation_video -> {
                    updateViewAdForVisibility(View.GONE)
                    StatusTasks.LoadStatusesTask(this@HomeActivity).execute(12)
                    return true
                }
                // A fresh ad request is built each time the saved tab opens, so the banner reloads
                // on every visit.
                R.id.navigation_saved -> {
                    updateViewAdForVisibility(View.VISIBLE)
                    val mAdView = findViewById<AdView>(R.id.adView)
                    var adRequest = AdRequest.Builder().build()
                    mAdView.loadAd(adRequest)
                    StatusTasks.LoadStatusesTask(this@HomeActivity).execute(15)
                    return true
                }

            }
            return false
        }
    }


    /**
     * Runs on the background thread through doInBackground. A mode other than 12, 13 or 15,
     * including null, matches no branch and yields an empty list.
     */
    public fun listStatusFiles(mode: Int?): ArrayList<File> {

        var statusesDirectory = File(Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/.Statuses")

        if(mode == 15){
            statusesDirectory = File(Environment.getExternalStorageDirectory().toString() + "/statusSaver")

        }
        // listFiles returns null when the directory is missing or unreadable, and the null check
        // then leaves the list empty.
        val files = statusesDirectory.listFiles()

        var statusPicPath: ArrayList<File> = ArrayList<File>()
        if (files != null) {

            // Sorts newest first, so files modified at 200 and 100 come out in the order 200, 100,
            // and the grid shows the most recent status on top.
            Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE)
            for (i in files.indices) {
                val file = files[i]
                // The type comes from the file extension, so with mode 13 "a.jpg" is added and
                // "a.mp4" is skipped, and with mode 12 the reverse happens.
                if (MediaFileUtils.isImagePath(this, file.path) && mode == 13) {
                    statusPicPath.add(file)
                }
                if (MediaFileUtils.isVideoPath(this, file.path) && mode == 12) {
                    statusPicPath.add(file)
                }
                // Mode 15 does no type check, so every entry in the directory is listed.
                if(mode == 15) {
                    statusPicPath.add(file)
                }
            }
        }

        return statusPicPath
    }

    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not compare against it.
     */
    private val REQUEST_WRITE_STORAGE = 343

    private fun requestStoragePermission() {
        // Only while the permission is denied is
        // the request sent. requestPermissions needs API 23, which is why every caller checks the
        // version first.
        val denied = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED)
        if (denied) {
            requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_WRITE_STORAGE)
            return
        }
    }

    /**
     * Builds the dialog from the same help_message text as showHelp, under the howtouse title.
     */
    private fun showHowToUse() {
        val message = MessageDialog.create(this)
        val dialogTitle =
                this@HomeActivity.getString(R.string.howtouse)
        message.setTitle(dialogTitle)
        val dialogMessage =
                this@HomeActivity.getString(R.string.help_message)
        message.setMessage(dialogMessage)

        message.setPositiveButton(
            "OK", null
        )
    }

    /**
     * The lint suppression covers FLAG_ACTIVITY_NEW_DOCUMENT, a constant from a newer API level
     * that is inlined at compile time.
     */
    @SuppressLint("InlinedApi")
    private fun rateApp() {
        val uri = Uri.parse("market://details?id=" + this.packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // NO_HISTORY keeps the store page off the back stack, and NEW_DOCUMENT with MULTIPLE_TASK
        // opens it as a separate task.
        goToMarket.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        // When no app handles the market scheme, ActivityNotFoundException is caught and the web
        // store page opens instead.
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.peltetor.app")
                )
            )
        }
    }

    override fun showInterstitialAd()
    {
        // When no ad has finished loading, the call does nothing; the onAdClosed listener reloads
        // after each show.
        if(mInterstitialAd.isLoaded)
        {
            mInterstitialAd.show()
        }
    }

    override fun onBackPressed() {

        super.onBackPressed()
    }

    /**
     * Called from onPostExecute when a listing comes back empty.
     */
    private fun showHelp() {
        val message = MessageDialog.create(this)
        val dialogTitle =
                this@HomeActivity.getString(R.string.help)
        message.setTitle(dialogTitle)
        val dialogMessage =
                this@HomeActivity.getString(R.string.help_message)
        message.setMessage(dialogMessage)

        message.setPositiveButton(
            "OK", null
        )
    }

    /**
     * Drawer menu handler. After any item, including an unknown id, the drawer closes and true is
     * returned.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.

        when (item.itemId) {
            R.id.nav_help -> {
                showHowToUse()
            }

            R.id.nav_rate -> rateApp()

            R.id.nav_share -> {
                shareApp()
            }
            R.id.nav_more -> {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio")
                )
                startActivity(browserIntent)
            }
            R.id.nav_priv -> {
                val priv = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://policy.example/privacy.html")
                )
                startActivity(priv)
            }

        }

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(Gravity.START)
        return true
    }

    /**
     * A named companion object, which is why tasks are created as StatusTasks.LoadStatusesTask.
     */
    companion object StatusTasks {

        class LoadStatusesTask(activity: HomeActivity) : AsyncTask<Int, Int, ArrayList<File>>() {
            /**
             * A weak reference, so a pending task does not keep a destroyed activity alive. Each
             * step re-reads it and skips its work once the reference is cleared.
             */
            private val weakActivity = WeakReference<HomeActivity>(activity)

            override fun onPreExecute() {
                super.onPreExecute()
            }

            /**
             * Only the first vararg is used as the mode code. The result is null when the activity
             * is already gone.
             */
            override fun doInBackground(vararg integers: Int?): ArrayList<File>? {
                var returnValueFile: ArrayList<File>? = null

                weakActivity.get().let {
                    returnValueFile = it?.listStatusFiles(integers[0])

                }
                return returnValueFile
            }

            override fun onPostExecute(result: ArrayList<File>?) {
                super.onPostExecute(result)
                // No result: the activity was gone before the listing was made.
                if (result == null) return
                // AsyncTask runs tasks one at a time by default, so results arrive in execute
                // order and the last tab tapped is applied last.
                weakActivity.get()?.statusAdapter?.setFiles(result)

                // An empty list, for example a missing .Statuses folder or an empty statusSaver,
                // opens the help dialog.
                if (result.size == 0) {
                    weakActivity.get()?.showHelp()
                }

            }
        }

    }

    lateinit var toolbar: Toolbar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_home)
        toolbar = findViewById(R.id.toolbar)
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)

        setSupportActionBar(toolbar)

        drawerLayout = drawer
        // The ads SDK is initialised before the banner and interstitial loads that follow.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        drawer.setStatusBarBackgroundColor(getResources().getColor(R.color.colorWhite))


        // With install days at 0, launches at 2 and a remind interval of 1, the prompt becomes
        // eligible from the second launch.
        val config = AppRate.with(this)
        config.setInstallDays(0)
        config.setLaunchTimes(2)
        config.setRemindInterval(1)
        config.setShowLaterButton(true)
        config.setDebug(false)
        // monitor records this launch before the check below, so the current launch counts toward
        // the threshold.
        config.monitor()

        AppRate.showRateDialogIfMeetsConditions(this)
        val mAdView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.setAdUnitId(this.getString(R.string.admob_interstitial_id))

        mInterstitialAd.loadAd(AdRequest.Builder().build())

        // Reloads after each close, so the next showInterstitialAd call can find a loaded ad.
        mInterstitialAd.setAdListener(object : com.google.android.gms.ads.AdListener()
        {
            override fun onAdClosed()
            {
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        })

        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        // Constructed only for its init block; the instance is not kept.
        RootViewHelper(this)

        navView = findViewById<NavigationView>(R.id.nav_view)
        // The zero arguments are the open and close description string ids. syncState then aligns
        // the toggle icon with the drawer's current state.
        val toggle = androidx.appcompat.app.ActionBarDrawerToggle(
            this, drawer, toolbar, 0,
            0
        )
        toggle.drawerArrowDrawable.color = getResources().getColor(R.color.iconrang)
        drawer.addDrawerListener(toggle)
        toggle.syncState()

        navView.setNavigationItemSelectedListener(this)

        navigation.setOnNavigationItemSelectedListener(navItemListener)
        var rview = findViewById<RecyclerView>(R.id.statusRcV)
        statusAdapter = StatusAdapter(this, this)
        rview.layoutManager = GridLayoutManager(this, 2)

        statusAdapter.setCallback(this)
        rview.adapter = statusAdapter

        // The permission request does not block the load on the next line, so on first run the
        // list can be empty until onRequestPermissionsResult reloads it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestStoragePermission()
        }

        StatusTasks.LoadStatusesTask(this).execute(13)

    }

    /**
     * Reads the current permission state directly instead of grantResults, and ignores
     * requestCode.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val denied = (ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
                == PackageManager.PERMISSION_DENIED)
        // While still denied, a dialog offers Allow or Exit, and it cannot be dismissed without
        // choosing one.
        if (denied) {
            val message = MessageDialog.create(this)
            message.setTitle(getString(R.string.no_permission))
            message.setMessage(this.getString(R.string.require_read_write_external_storage_permissin))
            message.setPositiveButton(
                this.getString(R.string.allow), View.OnClickListener {
                    val showRationale = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    // When no rationale is to be shown (for example after the user picked never
                    // ask again), a new request would not appear, so the app settings page opens
                    // instead.
                    if (!showRationale) {
                        val intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", this.packageName, null)
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestStoragePermission()
                        }
                    }
                }
            )
            // Exit closes the activity.
            message.setNegativeButton(this.getString(R.string.exit), View.OnClickListener {
                this@HomeActivity.finish()
            })

            message.setCancelable(false)
        } else {

            // Once granted, the image listing (mode 13) reloads.
            StatusTasks.LoadStatusesTask(this).execute(13)
        }
    }
}
