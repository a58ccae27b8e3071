/*
 * Pager adapter serving a fixed list of fragments and a parallel array of tab titles.
 */
package com.telvarix.vsetv.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public final class FragmentTabsAdapter extends FragmentPagerAdapter implements TitleProvider
{

    private final List<Fragment> fragments;
    private String titles[] = new String[0];

    public FragmentTabsAdapter(FragmentManager fm, List<Fragment> fragments, String titles[])
    {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    public final Fragment getItem(int position)
    {
        return fragments.get(position);
    }

    public final int getCount()
    {
        return fragments.size();
    }

    public final String getTitle(int position)
    {
        // Indexed by the same position as the fragments; a titles array shorter than the fragment
        // list throws ArrayIndexOutOfBoundsException for the extra tabs.
        return titles[position];
    }
}
