/*
 * Pages through a fixed list of prebuilt views in a ViewPager. Each page's key object is the view
 * itself: it is added on instantiation and removed on destroy. isViewFromObject therefore compares
 * by identity. A null list yields zero pages.
 */
package cn.cyvetia.adapter2;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

/**
 * 自定义PagerAdapter
 */
public class ViewListPagerAdapter extends PagerAdapter {

    private List<View> views = null;

    public ViewListPagerAdapter(List<View> views) {
        super();
        this.views = views;
    }

    @Override
    public int getCount() {
        return views != null ? views.size() : 0;
    }

    /**
     * The view is looked up by position, so the list must keep each view at the index it had when
     * added.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(views.get(position));
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(views.get(position), 0);
        return views.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // Returning null saves no state, and restoreState ignores whatever it is given.
        return null;
    }

    @Override
    public void startUpdate(View container) {
    }
}
