/*
 * Reads the activity window's decor root view and casts it to ViewGroup when constructed.
 */
package com.peltetor.app.util

import android.app.Activity
import android.view.ViewGroup

internal class RootViewHelper(private val context: Activity) {

    init {
        val window = context.window
        val decorView = window.decorView
        val group = decorView.rootView as ViewGroup
    }
}
