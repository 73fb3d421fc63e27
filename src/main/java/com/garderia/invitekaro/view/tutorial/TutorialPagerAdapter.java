/*
 * Pager adapter that serves fragments from a list filled by addFragment; position n shows the nth
 * fragment added. addFragment does not notify the pager, so fragments should be added before the
 * adapter is attached.
 */
package com.garderia.invitekaro.view.tutorial;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TutorialPagerAdapter extends FragmentPagerAdapter {

    List<Fragment> fragments;

    public TutorialPagerAdapter(FragmentManager fm) {
        super(fm);
        fragments = new ArrayList<Fragment>();
    }

    @Override public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override public int getCount() {
        return fragments.size();
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }
}
