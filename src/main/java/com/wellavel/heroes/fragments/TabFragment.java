/*
 * Hosts a two-page ViewPager with tabs, a home page and the log page. onCreateView inflates the
 * layout, stores the tab bar and pager in static fields, and gives the pager an adapter built on
 * the child fragment manager. The adapter creates each page fragment and supplies its title.
 * Linking the tabs to the pager is posted to run later.
 */
package com.wellavel.heroes.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellavel.heroes.socks.R;

public class TabFragment extends Fragment  {

    /**
     * Static fields are overwritten on every onCreateView and read by SetupTabsRunnable.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * Page count reported by the adapter, so getItem and getPageTitle are only asked for positions
     * 0 and 1.
     */
    public static int int_items = 2 ;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.tab_layout,null);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));

        tabLayout.post(new TabFragment.SetupTabsRunnable());

        return view;

    }

    class SetupTabsRunnable implements Runnable {
        @Override
        public void run() {
            // Link the tabs to the view pager once the layout is ready
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    /**
     * Builds a new fragment for each position when the pager asks for one; setupWithViewPager uses
     * getPageTitle to label the tabs.
     */
    class MyAdapter extends FragmentPagerAdapter{

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            switch (position){
                case 0 : return new HomeFragment();
                case 1 : return new LogFragment();
            }
            // Only reached for positions outside 0 and 1.
            return null;
        }

        @Override
        public int getCount() {

            return int_items;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position){
                case 0 : return "Home";
                case 1 : return "Log";
            }
            return null;
        }
    }

}
