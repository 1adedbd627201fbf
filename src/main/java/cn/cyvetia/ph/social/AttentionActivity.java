/*
 * Shows two AttentionListFragment pages for one user in a ViewPager and keeps a two-button
 * RadioGroup in step with the pager. The user id comes from the launching intent's "user_id" extra
 * and is handed to the adapter, which gives it to each page. A tap on a radio button moves the
 * pager, and the pager listener's onPageSelected method checks the button for a position. The shared syncing
 * flag stops each change from echoing back through the other listener. The shown page index is
 * saved under "index" across recreation.
 */
package cn.cyvetia.ph.social;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;

import java.util.HashMap;
import java.util.Map;

public class AttentionActivity extends BaseActivity {

    private Context mContext = null;

    private RadioGroup tabRadioGroup = null;

    private ViewPager pager = null;
    private AttentionPagerAdapter pagerAdapter = null;

    private String userId = null;

    /**
     * Index of the shown page, 0 or 1. Both listeners write it, and it is saved and restored under
     * "index".
     */
    private int currentIndex = 0;
    /**
     * Guard shared by both listeners. It is set while one listener changes the other widget, so
     * the nested callback this may provoke returns at once instead of bouncing back.
     */
    private boolean syncing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attention_activity);

        // initData must run before initView, because initView hands the pager the pagerAdapter
        // that initData creates.
        initData(savedInstanceState);
        initView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("index", currentIndex);
    }

    private void initData(Bundle savedInstanceState) {
        mContext = this;
        if (savedInstanceState != null) {
            // Reads back the value that onSaveInstanceState stored under the same key.
            currentIndex = savedInstanceState.getInt("index");
        }

        userId = getIntent().getStringExtra("user_id");
        // The adapter gets the support FragmentManager and the user id, and passes the id on to
        // every page it builds.
        pagerAdapter = new AttentionPagerAdapter(getSupportFragmentManager(), userId);
    }

    private void initView() {
        initToolbar(R.id.attention_toolbar);

        tabRadioGroup = (RadioGroup) findViewById(R.id.attention_radiogroup_type);
        tabRadioGroup.setOnCheckedChangeListener(checkedChangeListener);
        pager = (ViewPager) findViewById(R.id.attention_pager);
        pager.setOnPageChangeListener(pageChangeListener);
        pager.setAdapter(pagerAdapter);
    }

    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Example: checking the group button sets syncing and moves the pager to 1. If the
            // pager listener runs during that move, it sees syncing set and does nothing, and the
            // flag is cleared afterwards.
            if (!syncing) {
                syncing = true;
                switch (checkedId) {
                    case R.id.attention_radio_user:
                        currentIndex = 0;
                        // The second argument asks the pager to scroll smoothly rather than jump.
                        pager.setCurrentItem(currentIndex, true);
                        break;

                    case R.id.attention_radio_group:
                        currentIndex = 1;
                        pager.setCurrentItem(currentIndex, true);
                        break;

                }
                syncing = false;
            }
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Mirror of the radio listener: position 0 checks the user button and 1 the group
            // button. Any other position checks nothing but is still stored in currentIndex.
            if (!syncing) {
                syncing = true;
                switch (position) {
                    case 0:
                        tabRadioGroup.check(R.id.attention_radio_user);
                        break;

                    case 1:
                        tabRadioGroup.check(R.id.attention_radio_group);
                        break;
                }
                currentIndex = position;
                syncing = false;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    private class AttentionPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Fragments that are instantiated right now, keyed by position. instantiateItem fills it
         * and destroyItem removes entries.
         */
        private Map<Integer, AttentionListFragment> fragments = null;

        private String userId = null;

        public AttentionPagerAdapter(FragmentManager fm, String userId) {
            super(fm);
            fragments = new HashMap<>();
            this.userId = userId;
        }

        @Override
        public Fragment getItem(int position) {
            AttentionListFragment fragment = new AttentionListFragment();

            Bundle bundle = new Bundle();
            // Position 0 requests target type 2 and any other position type 3. The fragment stamps
            // this value onto each loaded member as its create type, and its click handler uses it
            // to choose between a user space and a group space.
            bundle.putInt("target_type", position == 0 ? 2 : 3);
            bundle.putString("user_id", userId);
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Records whatever fragment super returns, cast to AttentionListFragment, under its
            // position.
            AttentionListFragment fragment = (AttentionListFragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at two, to match the two radio buttons and the two cases in each listener.
            return 2;
        }
    }

}
