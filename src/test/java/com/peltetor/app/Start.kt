package com.peltetor.app

import android.view.View

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.peltetor.app.home.dialogText
import com.peltetor.app.home.launch
import com.peltetor.app.home.listed
import com.peltetor.app.home.showingDialog
import com.peltetor.app.home.statuses

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
            statuses.mkdirs()
            File(source).listFiles()?.forEach { it.copyTo(File(statuses, it.name)).setLastModified(it.lastModified()) }
        }
        val activity = launch()

        println("Toolbar: " + activity.toolbar.title)
        val tabs = activity.findViewById<BottomNavigationView>(R.id.navigation).menu
        println("Tabs: " + (0 until tabs.size()).joinToString(" | ") { tabs.getItem(it).title })
        activity.listed().forEach { println("Item: $it") }
        val dialog = showingDialog() ?: return
        println("Dialog: " + dialogText(R.id.dialogTitle))
        println("  " + dialogText(R.id.dialogMessage))
        for (id in intArrayOf(R.id.dialogNegative, R.id.dialogPositive)) {
            if (dialog.findViewById<View>(id).visibility == View.VISIBLE) println("  [" + dialogText(id) + "]")
        }
    }
}
