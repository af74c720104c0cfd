/*
 * Tests the grid cells' buttons under Robolectric through a launched HomeActivity. Save must copy
 * a status into statusSaver, broadcast a media scan of the copy, show a toast and show the
 * interstitial. On the saved tab, Delete must remove the file and its cell. Share must open a
 * chooser whose stream is a readable content URI, and must open none for a file that no longer
 * exists.
 */
package com.peltetor.app.home

import android.content.Intent
import android.net.Uri
import android.os.StrictMode
import android.view.View

import com.peltetor.app.R

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.io.File

@RunWith(RobolectricTestRunner::class)
class StatusAdapterTest {
    /**
     * Cells are read from the attached children, so index 0 is the first cell shown.
     */
    private fun HomeActivity.item(index: Int) = grid.getChildAt(index)

    private fun HomeActivity.click(index: Int, button: Int) {
        item(index).findViewById<View>(button).performClick()
        idle()
    }

    @Test
    fun saveCopiesScansAndShowsTheInterstitialThenSavedTabDeletes() {
        val status = statusFile(statuses, "pic.jpg")
        val activity = launch()
        // A listener that does not load again, so that the ad shown stays unloaded.
        val ad = activity.interstitial
        // A listener that does nothing on close keeps the ad unloaded after show(), so the
        // isLoaded check below proves the save showed it.
        ad.setAdListener(object : com.google.android.gms.ads.AdListener() {})
        activity.click(0, R.id.save)

        val copy = File(saver, "pic.jpg")
        assertArrayEquals(status.readBytes(), copy.readBytes())
        // The last broadcast must be the scan of the copy, not of the original status.
        val scan = shadowOf(activity.application).broadcastIntents.last()
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.action)
        assertEquals(Uri.fromFile(copy), scan.data)
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertFalse(ad.isLoaded)

        activity.tab(R.id.navigation_saved)
        assertEquals(listOf("pic.jpg"), activity.listed())
        // The copy's parent is statusSaver, so Save is hidden for it.
        assertEquals(View.GONE, activity.item(0).findViewById<View>(R.id.save).visibility)
        activity.click(0, R.id.delete)
        assertFalse(copy.exists())
        // The delete handler notifies only the removed position, and the grid ends with no
        // children.
        assertEquals(0, activity.grid.childCount)
    }

    @Test
    fun shareStartsAChooserForAnExistingFileOnly() {
        val status = statusFile(statuses, "pic.jpg")
        val activity = launch()
        val policy = StrictMode.VmPolicy.Builder().detectFileUriExposure().build()
        StrictMode.setVmPolicy(policy)
        activity.click(0, R.id.share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // The content URI must open to the same bytes as the status file.
        assertArrayEquals(status.readBytes(), activity.contentResolver.openInputStream(uri)!!.readBytes())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Sharing must leave the test's VM policy in place.
        assertSame(policy, StrictMode.getVmPolicy())

        status.delete()
        activity.click(0, R.id.share)
        // Once the file is gone, Share starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
