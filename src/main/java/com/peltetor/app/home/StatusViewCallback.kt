package com.peltetor.app.home

/** What a grid item asks of its screen once a status is saved. */
interface StatusViewCallback {
    fun showInterstitialAd()
}
