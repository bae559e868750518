/*
 * Pager adapter over a list of titled tabs. Each tab is backed by one fragment instance, created
 * in addTab and kept until removeTab. When the pager destroys a page, the fragment's state is
 * stored in a map keyed by that fragment. When the page is created again, that stored state is
 * merged with the fragment's current output and handed back before the fragment is added.
 * getItemPosition returns POSITION_NONE for every item, so whenever the pager re-checks positions
 * it rebuilds every page rather than reusing one at an old index.
 */
package com.lanvodor.modbustestapp.slave;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One SlaveActivity.DummyFragment per "Slave N" tab. Each fragment keeps its own saved state, so
 * after a tab is removed the others are rebuilt with their own registers, not their old
 * neighbour's.
 */
public class FragStatePagerAdaper extends FragmentStatePagerAdapter {
    private final FragmentManager mFragmentManager;
    private final List<String> mTitles = new ArrayList<>();
    private final List<Fragment> mFragments = new ArrayList<>();
    /**
     * Keyed by fragment identity rather than by position. Removing a tab therefore cannot move
     * another tab's state onto its neighbour.
     */
    private final Map<Fragment, Fragment.SavedState> mSavedStates = new HashMap<>();

    public FragStatePagerAdaper(FragmentManager fragmentManager) {
        super(fragmentManager);
        mFragmentManager = fragmentManager;
    }

    public void addTab(String title) {
        // Titles are looked up by getTabPosition, so a duplicate title is rejected rather than
        // shadowing the first one.
        if (mTitles.contains(title)) {
            throw new IllegalArgumentException(title + " already exists");
        }
        mTitles.add(title);
        mFragments.add(new SlaveActivity.DummyFragment());
    }

    public int getTabPosition(String title) {
        // Returns -1 when no tab has that title.
        return mTitles.indexOf(title);
    }

    public void removeTab(int position) {
        mTitles.remove(position);
        // mFragments.remove returns the fragment it took out, and that fragment is the key dropped
        // from the saved states.
        mSavedStates.remove(mFragments.remove(position));
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Initial saved state can only be given to a fragment that is not yet added. An attached
        // fragment is returned as it is.
        if (!fragment.isAdded()) {
            Fragment.SavedState state = mSavedStates.get(fragment);
            if (state != null) {
                // A master may have written the registers since the page was destroyed, so the
                // fragment's current registers go over the ones saved then.
                Parcel saved = Parcel.obtain();
                state.writeToParcel(saved, 0);
                // Rewinds to the start, so readBundle reads what writeToParcel just wrote instead
                // of starting at its end.
                saved.setDataPosition(0);
                // Passing the state through a parcel is how its Bundle is reached, so the fragment
                // can write over it.
                Bundle bundle = saved.readBundle(getClass().getClassLoader());
                saved.recycle();
                // onSaveInstanceState writes into that same bundle. Keys it sets replace the saved
                // ones, while saved keys it does not touch are kept.
                fragment.onSaveInstanceState(bundle);
                Parcel current = Parcel.obtain();
                current.writeBundle(bundle);
                current.setDataPosition(0);
                state = Fragment.SavedState.CREATOR.createFromParcel(current);
                current.recycle();
            }
            // state is null for a fragment that has never been destroyed by this adapter.
            fragment.setInitialSavedState(state);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment.isAdded()) {
            // Captured before super.destroyItem removes the fragment, while it is still added, as
            // saveFragmentInstanceState requires.
            mSavedStates.put(fragment, mFragmentManager.saveFragmentInstanceState(fragment));
        }
        super.destroyItem(container, position, object);
    }
}
