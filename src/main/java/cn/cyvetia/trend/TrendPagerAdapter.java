/*
 * Supplies two fragment pages for a tabbed pager. Position 0 gets a TrendBetterListFragment with a
 * "type" argument of "better", and every other position gets a TrendTagListFragment. getPageTitle
 * names the pages to match, with position 1 and any other index sharing the second title, and
 * getCount fixes the page count at 2.
 */
package cn.cyvetia.trend;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.cyvetia.ph.trends.TrendBetterListFragment;
import cn.cyvetia.ph.trends.TrendTagListFragment;

public class TrendPagerAdapter extends FragmentPagerAdapter{
    public TrendPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
        case 0:
            fragment = new TrendBetterListFragment();
            Bundle arguments = new Bundle();
            arguments.putString("type", "better");
            fragment.setArguments(arguments);
            break;
        case 1:
        // Any index other than 0 falls through to the tag list page.
        default:
            fragment = new TrendTagListFragment();
            break;
        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reports every fragment as gone when notifyDataSetChanged is called.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String ret = null;
        switch (position) {
        case 0:
            ret = "精选";
            break;
        case 1:
        default:
            ret = "动态";
            break;
        }
        return ret;
    }
}
