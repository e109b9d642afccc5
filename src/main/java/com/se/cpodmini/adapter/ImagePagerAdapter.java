/*
 * Supplies the intro ViewPager with one IntroContentFragment per page, each built from its page
 * index.
 */
package com.se.cpodmini.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.se.cpodmini.fragment.IntroContentFragment;

/**
 * The six pages of the intro.
 */
public class ImagePagerAdapter extends FragmentStatePagerAdapter {

    public ImagePagerAdapter(FragmentManager fm) {
        // Only the visible page's fragment is resumed; the other pages are held at the started
        // state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return IntroContentFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        // A fixed count, so newInstance is only ever asked for positions 0 to 5.
        return 6;
    }
}
