/*
 * Feeds a ViewPager from a list of ProgramFrag pages. The page count and the fragment at each
 * position come straight from that list.
 */
package uk.co.gardaza.btlescan.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

import uk.co.gardaza.btlescan.fragments.ProgramFrag;

/**
 * One page per program fragment of the list.
 */
public class MyFragmentListAdapter extends FragmentPagerAdapter {
    private final ArrayList<ProgramFrag> fragments;

    public MyFragmentListAdapter(FragmentManager fm, ArrayList<ProgramFrag> fragments) {
        super(fm);
        // The list is kept by reference, not copied; after changing it, the pager needs
        // notifyDataSetChanged to see the new count.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // position must lie between 0 and size-1, or ArrayList throws IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
