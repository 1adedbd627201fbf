/*
 * Supplies the four top-level pages of a ViewPager by index: the learning-course, trend, find and
 * mine fragments, in that order.
 */
package cn.cyvetia.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.cyvetia.ph.BaseViewPagerFragment;
import cn.cyvetia.ph.FindFragment;
import cn.cyvetia.ph.courses.MyLearningCourseFragment;
import cn.cyvetia.ph.trends.TrendFragment;
import cn.cyvetia.ph.users.MineFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
	
	public MainPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		// An index outside 0 to 3 leaves this null; getCount returning 4 keeps the pager from
		// asking for such an index.
		BaseViewPagerFragment fragment = null;
		
	    switch (index) {
			case 0:
				fragment = new MyLearningCourseFragment();
				break;
				
			case 1:
				fragment = new TrendFragment();
				break;
				
			case 2:
				fragment = new FindFragment();
				break;
				
			case 3:
				fragment = new MineFragment();
				break;

			default:
				break;
		}
		
		return fragment;
	}
	
	/**
	 * Returning POSITION_NONE (-2) makes notifyDataSetChanged treat every page as gone, so the
	 * pager rebuilds its pages instead of keeping the current ones.
	 */
	@Override  
    public int getItemPosition(Object object) {  
        // POSITION_NONE
        return    -2;  
    }  

	@Override
	public int getCount() {
		return 4;
	}

}
