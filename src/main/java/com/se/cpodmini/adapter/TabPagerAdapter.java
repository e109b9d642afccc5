/*
 * Builds the home screen's tab fragments: position 0 gets a map fragment, and every other position
 * gets a list fragment.
 */
package com.se.cpodmini.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.se.cpodmini.fragment.CoolocListFragment;
import com.se.cpodmini.fragment.MapFragment;

/**
 * The home screen's tabs: the map, then the list.
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Given by the caller, so the number of tabs follows the tab layout rather than being fixed
     * here.
     */
    private final int numOfTabs;

    public TabPagerAdapter(FragmentManager fm, int numOfTabs) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.numOfTabs = numOfTabs;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new MapFragment();
        }
        // Any position other than 0, not just 1, gets a fresh list fragment created with two null
        // arguments.
        return CoolocListFragment.Companion.newInstance(null, null);
    }

    @Override
    public int getCount() {
        return numOfTabs;
    }
}
