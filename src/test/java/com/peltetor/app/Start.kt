package com.peltetor.app

import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.peltetor.app.home.HomeActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask

import java.io.File

/**
 * The start: Robolectric stands in for Android and launches HomeActivity, then this prints what
 * the screen shows. `mvn -q test -Dtest=Start [-Dstatuses=DIR]`: DIR's files are first copied
 * into the folder that the app lists.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        System.getProperty("statuses")?.let { source ->
            val statuses = File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses")
            statuses.mkdirs()
            File(source).listFiles()?.forEach { it.copyTo(File(statuses, it.name)).setLastModified(it.lastModified()) }
        }
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        println("Toolbar: " + activity.toolbar.title)
        val tabs = activity.findViewById<BottomNavigationView>(R.id.navigation).menu
        println("Tabs: " + (0 until tabs.size()).joinToString(" | ") { tabs.getItem(it).title })
        val grid = activity.findViewById<RecyclerView>(R.id.statusRcV)
        for (i in 0 until grid.childCount) {
            println("Item: " + grid.getChildAt(i).findViewById<View>(R.id.thumbnail).contentDescription)
        }
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            println("Dialog: " + dialog.findViewById<TextView>(R.id.dialogTitle).text)
            println("  " + dialog.findViewById<TextView>(R.id.dialogMessage).text)
            for (id in intArrayOf(R.id.dialogNegative, R.id.dialogPositive)) {
                val button = dialog.findViewById<TextView>(id)
                if (button.visibility == View.VISIBLE) println("  [" + button.text + "]")
            }
        }
    }
}
