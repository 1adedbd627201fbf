/*
 * Provides the pages of a space screen: a trend fragment first, a subject fragment second, and
 * another trend fragment for any further index. The titles array sets both the page count and the
 * page titles. Each new fragment receives the space's type and id as arguments. Live fragments are
 * tracked by position, so callers can reach the page currently created.
 */
package cn.cyvetia.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import cn.cyvetia.callback.TypedItem;
import cn.cyvetia.ph.subjects.SpaceSubjectFragment;
import cn.cyvetia.ph.trends.SpaceTrendFragment;

import java.util.HashMap;
import java.util.Map;

public class SpacePagerAdapter extends FragmentStatePagerAdapter {
	
	/**
	 * Holds only pages that getItem created and destroyItem has not yet released; getFragment
	 * returns null for any other position.
	 */
	private Map<Integer, Fragment> fragments = null;
	private TypedItem spaceParam = null;
	private String[] titles = null;
	
	public SpacePagerAdapter(FragmentManager fm, TypedItem spaceParam, String[] titles) {
		super(fm);
		
		this.titles = titles;
		this.spaceParam = spaceParam;
		
		this.fragments = new HashMap<Integer, Fragment>();
	}
	
	@Override
	public Fragment getItem(int index) {
		Fragment fragment = null;
		
		switch (index) {
		case 0:
			fragment = new SpaceTrendFragment();
			break;

		case 1:
			fragment = new SpaceSubjectFragment();
			break;

		default:
			fragment = new SpaceTrendFragment();
			break;
		}
		
	    // Each fragment reads its space from these arguments: create_type as an int and act_id as
	    // a string, both taken from spaceParam.
	    Bundle args = new Bundle();
	    args.putInt("create_type", spaceParam.getType());
        args.putString("act_id", spaceParam.getId());
        fragment.setArguments(args);
        
        fragments.put(index, fragment);

		return fragment;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The entry is removed before super releases the fragment, so the map never keeps a page
		// the pager has dropped.
		fragments.remove(position);
		super.destroyItem(container, position, object);
	}
	
	/**
	 * POSITION_NONE (-2) makes notifyDataSetChanged recreate every page through getItem, which
	 * rebuilds the arguments and map entries.
	 */
	@Override  
    public int getItemPosition(Object object) {  
        // POSITION_NONE
        return    -2;  
    } 

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
	
	public Fragment getFragment(int position) {
		return fragments.get(position);
	}

}
