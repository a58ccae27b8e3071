package com.telvarix.vsetv.android;

/**
 * Provides titles for fragments, assigned to the tabs.
 */
public interface TitleProvider {
    /**
     * position matches the adapter's item positions.
     */
    String getTitle(int position);
}
