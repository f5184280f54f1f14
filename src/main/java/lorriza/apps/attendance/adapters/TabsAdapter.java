/*
 * Pairs a ViewPager with action bar tabs. The constructor attaches this object as the pager's
 * adapter and page listener, and each addTab records a fragment class with its arguments, tags the
 * tab with its page index and registers this as the tab listener. Page changes select the matching
 * tab and tab selections move the pager, so the two stay in step. Fragments are created on demand
 * in getItem through the fragment manager's factory.
 */
package lorriza.apps.attendance.adapters;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a ViewPager built from fragment classes, each with an action bar tab; selecting a tab
 * turns the pager and turning the pager selects the tab. The fragments live in the activity's
 * support fragment manager.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

    private final AppCompatActivity activity;
    private final ActionBar actionBar;
    private final ViewPager viewPager;
    private final List<Class<? extends Fragment>> classes = new ArrayList<Class<? extends Fragment>>();
    private final List<Bundle> arguments = new ArrayList<Bundle>();

    public TabsAdapter(AppCompatActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
        this.actionBar = activity.getSupportActionBar();
        this.viewPager = pager;
        viewPager.setAdapter(this);
        viewPager.addOnPageChangeListener(this);
    }

    public void addTab(ActionBar.Tab tab, Class<? extends Fragment> fragmentClass, Bundle args) {
        classes.add(fragmentClass);
        arguments.add(args);
        // The pager must know the new count before actionBar.addTab, because the first tab added
        // becomes selected and onTabSelected then moves the pager to that page.
        notifyDataSetChanged();
        // The tag is the index of the page just added, read back as an Integer in onTabSelected;
        // tabs therefore map to pages in the order they were added.
        tab.setTag(classes.size() - 1);
        tab.setTabListener(this);
        actionBar.addTab(tab);
    }

    @Override
    public int getCount() {
        return classes.size();
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when no fragment exists yet for that position.
        // The class is instantiated by name through the factory, and the arguments are set before
        // the fragment is returned.
        Fragment fragment = activity.getSupportFragmentManager().getFragmentFactory()
                .instantiate(activity.getClassLoader(), classes.get(position).getName());
        fragment.setArguments(arguments.get(position));
        return fragment;
    }

    /**
     * Only settled page selections matter for keeping the tab in step, so scroll progress is
     * ignored.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting the tab calls onTabSelected, which sets the pager to the page it already
        // shows, so the exchange ends there.
        actionBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        viewPager.setCurrentItem((Integer) tab.getTag());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
