/*
 * Builds a tabbed screen once its views are bound. init creates one adapter, lets the subclass
 * fill it through addFragments, then gives it to the pager and links the tab strip to that pager.
 * The adapter keeps fragments and titles in two parallel lists, so position n in either list
 * belongs to the same tab. The tab count is the number of fragments added.
 */
package com.renrolix.hypervibe2.activitites;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.renrolix.hypervibe2.R;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Screen of tabs: subclasses add one fragment per tab, in tab order, and the tab titles come from
 * the titles given with them.
 */
@EActivity(R.layout.activity_tabs)
public abstract class BasePagerActivity extends BaseActivity {

    @ViewById(R.id.tabLayout)
    protected TabLayout tabLayout;
    @ViewById(R.id.viewPager)
    protected ViewPager viewPager;

    @AfterViews
    protected void init() {
        // The adapter is filled before setAdapter and setupWithViewPager, so the pager and tab
        // strip see the full list of tabs when they are linked.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        addFragments(adapter);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    protected abstract void addFragments(ViewPagerAdapter adapter);

    protected static class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Parallel to titles. addFragment appends to both lists, so their indexes stay aligned and
         * getPageTitle(i) names the fragment from getItem(i).
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
