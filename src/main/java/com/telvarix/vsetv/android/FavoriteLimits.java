/*
 * Sets the inherited request fields to fixed minimum and maximum times and two string resource
 * ids.
 */
package com.telvarix.vsetv.android;

/**
 * Установка лимитов закачки любимых программ
  */
public final class FavoriteLimits extends HttpRequests {
    public FavoriteLimits() {
        super();
        minTime = 30;
        maxTime = 100;
        syncStatus = R.string.favlimit_free;
        retryCount = R.string.favlimit_premium;
    }
}
