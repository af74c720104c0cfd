package com.peltetor.app

/** Ids of the views that HomeActivity looks up through this object. */
object ViewIds {
    const val adView = R.id.adView
    const val drawer_layout = R.id.drawer_layout
}
