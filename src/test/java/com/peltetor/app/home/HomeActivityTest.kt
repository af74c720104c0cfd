/*
 * Tests HomeActivity under Robolectric by writing files into the listed statuses folder and the
 * statusSaver folder, launching, and checking the grid, tabs, banner, drawer intents, dialogs,
 * permission answers and ads. launch runs AsyncTasks inline and idles the main looper, so the
 * listing has finished and cells are laid out before any assertion. listed reads each cell's
 * content description, which StatusAdapter sets to the file name. The other helpers click tabs or
 * dialog buttons and read the dialog that is still showing.
 */
package com.peltetor.app.home

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.navigation.NavigationView
import com.peltetor.app.R

import hotchemi.android.rate.AppRate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask

import java.awt.image.BufferedImage
import java.io.File
import java.lang.ref.WeakReference
import java.time.Duration
import javax.imageio.ImageIO

/**
 * The folder HomeActivity lists: files written here are expected on the pictures and videos tabs.
 */
val statuses get() = File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses")
/**
 * The same folder StatusAdapter compares each file's parent with to decide between Save and
 * Delete.
 */
val saver get() = File(Environment.getExternalStorageDirectory(), "statusSaver")

/** Writes a small picture, or other bytes for other names, with the given modification time. */
fun statusFile(folder: File, name: String, modified: Long = 0): File {
    folder.mkdirs()
    val file = File(folder, name)
    // .jpg names get a real 4x4 JPEG so that BitmapFactory can decode a thumbnail. Other names get
    // their own name as text, so an .mp4 here is only an extension, not a playable video.
    if (name.endsWith(".jpg")) ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", file)
    else file.writeText(name)
    // Ordering tests pass distinct times: a file at 3_000_000 counts as newer than one at
    // 1_000_000. The default 0 suits tests that ignore order.
    file.setLastModified(modified)
    return file
}

/**
 * Runs posted work, and any delayed work falling due within one second of looper time.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

fun launch(): HomeActivity {
    // Each AsyncTask's background work runs at once on the calling thread, so a listing completes
    // inside launch or idle.
    ShadowPausedAsyncTask.overrideExecutor { it.run() }
    // setup drives the activity through creation up to resumed and visible.
    val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    idle()
    // The storage request of onCreate is left out of the activities that a test sees started.
    shadowOf(activity).clearNextStartedActivities()
    return activity
}

val HomeActivity.grid: RecyclerView get() = findViewById(R.id.statusRcV)

/**
 * The private field is read by reflection, so renaming it in HomeActivity breaks every test that
 * uses this.
 */
val HomeActivity.interstitial
    get() = HomeActivity::class.java.getDeclaredField("mInterstitialAd").apply { isAccessible = true }.get(this) as InterstitialAd

/**
 * Only attached children are read, so this lists the cells laid out in display order, not the
 * adapter's whole list.
 */
fun HomeActivity.listed() = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<View>(R.id.thumbnail).contentDescription }

fun HomeActivity.tab(id: Int) {
    // After the click, idle lets the tab's reload finish before the grid is read.
    findViewById<View>(id).performClick()
    idle()
}

/**
 * Null once the latest dialog has been dismissed, which lets tests assert that a button closed it.
 */
fun showingDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/**
 * Both of these throw if no dialog is showing.
 */
fun dialogText(id: Int) = showingDialog()!!.findViewById<TextView>(id).text

fun clickDialogButton(id: Int) = showingDialog()!!.findViewById<View>(id).performClick()

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Before
    fun resetRateMonitor() {
        // AppRate keeps a static singleton across tests in the same process, so it is cleared
        // before each test and each test's first launch builds it again.
        AppRate::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun startListsImagesNewestFirstInTwoColumnsAndAsksForStorage() {
        statusFile(statuses, "old.jpg", 1_000_000)
        statusFile(statuses, "new.jpg", 3_000_000)
        // The .mp4 belongs to the videos tab and the .txt to neither tab, so the pictures tab
        // holds only the two JPEGs, the 3_000_000 one first.
        statusFile(statuses, "clip.mp4", 2_000_000)
        statusFile(statuses, "notes.txt", 4_000_000)
        val activity = launch()
        assertEquals(listOf("new.jpg", "old.jpg"), activity.listed())
        assertEquals(2, (activity.grid.layoutManager as GridLayoutManager).spanCount)
        assertTrue(activity.supportActionBar != null)
        assertTrue(WRITE_EXTERNAL_STORAGE in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // With files present, no help dialog opens on start.
        assertNull(showingDialog())
    }

    @Test
    fun videosTabHidesTheBannerAndSavedTabListsEveryEntryWithTheBanner() {
        statusFile(statuses, "pic.jpg")
        statusFile(statuses, "clip.mp4")
        // The saved tab lists every entry, directories included, newest first: kept.jpg at
        // 2_000_000 before folder at 1_000_000.
        statusFile(saver, "kept.jpg", 2_000_000)
        File(saver, "folder").mkdirs()
        File(saver, "folder").setLastModified(1_000_000)
        val activity = launch()
        val banner = activity.findViewById<View>(R.id.adView)
        activity.tab(R.id.navigation_video)
        assertEquals(listOf("clip.mp4"), activity.listed())
        // The banner is hidden on the videos tab and shown again on the saved tab.
        assertEquals(View.GONE, banner.visibility)
        activity.tab(R.id.navigation_saved)
        assertEquals(listOf("kept.jpg", "folder"), activity.listed())
        assertEquals(View.VISIBLE, banner.visibility)
    }

    @Test
    fun emptyListingOpensHelpWhichOkCloses() {
        // With no statuses at all, the start opens the help dialog.
        val activity = launch()
        assertEquals("Help", dialogText(R.id.dialogTitle))
        assertEquals(activity.getString(R.string.help_message), dialogText(R.id.dialogMessage))
        // The negative button was never set, so it stays hidden.
        assertEquals(View.GONE, showingDialog()!!.findViewById<View>(R.id.dialogNegative).visibility)
        assertEquals("OK", dialogText(R.id.dialogPositive))
        clickDialogButton(R.id.dialogPositive)
        assertNull(showingDialog())
    }

    // Opens the drawer without animation and fires the menu item. It returns the next activity the
    // item started, or null when the item only opened a dialog.
    private fun selectInDrawer(activity: HomeActivity, id: Int): Intent? {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(Gravity.START, false)
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        // The closing slide settles in a draw pass, which Robolectric does not make by itself.
        idle()
        // computeScroll advances the drawer's settle step by step, and each idle lets the posted
        // steps run until the drawer is closed.
        drawer.computeScroll()
        idle()
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun drawerItemsOpenTheirPagesAndCloseTheDrawer() {
        statusFile(statuses, "pic.jpg")
        val activity = launch()
        val store = "https://play.google.com/store/apps/details?id=com.peltetor.app"
        // Help opens a dialog instead of an activity, so nothing is started.
        assertNull(selectInDrawer(activity, R.id.nav_help))
        assertEquals("How to use", dialogText(R.id.dialogTitle))
        val share = selectInDrawer(activity, R.id.nav_share)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(store))
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Studio", selectInDrawer(activity, R.id.nav_more)!!.dataString)
        assertEquals("https://policy.example/privacy.html", selectInDrawer(activity, R.id.nav_priv)!!.dataString)

        val market = selectInDrawer(activity, R.id.nav_rate)!!
        assertEquals("market://details?id=com.peltetor.app", market.dataString)
        // The market link is started with these three flags exactly, and with no others.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK, market.flags)
        // Only a browser now takes ACTION_VIEW, for https, so market:// is not found.
        val browser = ComponentName("com.example.browser", "Browser")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        // From here, Robolectric's startActivity throws for an intent nothing resolves. The market
        // link therefore fails, and the https store page is started instead.
        shadowOf(activity.application).checkActivities(true)
        assertEquals(store, selectInDrawer(activity, R.id.nav_rate)!!.dataString)
    }

    @Test
    fun permissionAnswerOpensADialogOnlyItsButtonsCloseOrReloadsOnAGrant() {
        val activity = launch()
        // Answers the storage request as refused, each time it is called.
        val deny = { activity.onRequestPermissionsResult(343, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED)) }
        deny()
        // Only the dialog's buttons can close it.
        assertFalse(shadowOf(showingDialog()!!).isCancelable)
        assertEquals("Allow", dialogText(R.id.dialogPositive))
        clickDialogButton(R.id.dialogPositive)
        // Without a rationale, Allow opens this app's settings page.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.peltetor.app", settings.dataString)
        assertNull(showingDialog())

        // With a rationale, Allow requests the permission again: a new request is recorded and no
        // activity starts.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        deny()
        val earlierRequest = shadowOf(activity).lastRequestedPermission
        clickDialogButton(R.id.dialogPositive)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNotSame(earlierRequest, shadowOf(activity).lastRequestedPermission)

        deny()
        clickDialogButton(R.id.dialogNegative)
        // The negative button finishes the activity.
        assertTrue(activity.isFinishing)

        // The file is written after launch, so seeing it listed proves that a grant reloads the
        // grid.
        statusFile(statuses, "pic.jpg")
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(343, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(listOf("pic.jpg"), activity.listed())
    }

    @Test
    fun listingWhoseActivityIsCollectedEndsQuietly() {
        val task = HomeActivity.StatusTasks.LoadStatusesTask(launch())
        (task.javaClass.getDeclaredField("weakActivity").apply { isAccessible = true }.get(task) as WeakReference<*>).clear()
        task.execute(13)
        idle()
        assertEquals(AsyncTask.Status.FINISHED, task.status)
    }

    @Test
    fun ratePromptShowsOnTheSecondLaunchOnly() {
        statusFile(statuses, "pic.jpg")
        launch()
        assertNull(showingDialog())
        // The first launch shows no prompt; the second shows one.
        launch()
        assertTrue(showingDialog() != null)
    }

    @Test
    fun closedInterstitialIsLoadedAgain() {
        statusFile(statuses, "pic.jpg")
        val activity = launch()
        assertTrue(activity.interstitial.isLoaded)
        // show() leaves the ad unloaded and calls onAdClosed, so the ad being loaded again shows
        // that the activity's listener reloads it on close.
        activity.showInterstitialAd()
        assertTrue(activity.interstitial.isLoaded)
    }
}
