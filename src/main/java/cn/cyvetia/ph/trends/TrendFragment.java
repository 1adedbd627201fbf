/*
 * Hosts the trend section: a tab bar tied to a pager of child fragments from TrendPagerAdapter,
 * plus a button that opens the issue-trend screen for the current user. The view is built once and
 * returned again on later onCreateView calls, after detaching it from any old parent. Selecting
 * this page hides the main activity's toolbar.
 */
package cn.cyvetia.ph.trends;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.cyvetia.trend.TrendPagerAdapter;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.presenter.publish.ImageViewPresenter;
import cn.cyvetia.ph.BaseViewPagerFragment;
import cn.cyvetia.ph.MainActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;

public class TrendFragment extends BaseViewPagerFragment implements ImageViewPresenter.ImageTagView
{
    private MainActivity mainActivity = null;

    private View mView = null;

    private TabLayout tabLayout = null;
    private ViewPager viewPager = null;

    /**
     * Created when the fragment is constructed, with this fragment passed in as its ImageTagView.
     */
    private ImageViewPresenter presenter = new ImageViewPresenter(this);

    private boolean viewCreated = false;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Casts the base class's mContext to MainActivity, so hosting this fragment in any other
        // activity throws ClassCastException.
        mainActivity = (MainActivity) mContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (!viewCreated) {
            mView = inflater.inflate(R.layout.trend_fragment, container, false);
            tabLayout = (TabLayout) mView.findViewById(R.id.trend_fragment_tab);
            viewPager = (ViewPager) mView.findViewById(R.id.trend_fragment_pager);

            // Uses the child fragment manager so the pager's pages belong to this fragment rather
            // than to the activity.
            viewPager.setAdapter(new TrendPagerAdapter(getChildFragmentManager()));
            tabLayout.setupWithViewPager(viewPager);

            mView.findViewById(R.id.trend_fragment_action_image_set).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The user id is read at click time, so it reflects whoever is signed in when
                    // the button is pressed.
                    AppUtils.openIssueTrend(
                            mContext,
                            2,
                            UserApi.getInstance().getUser().getId()
                    );
                }
            });

            // Set only after the pager, tabs and click handler exist, so later calls skip setup
            // and reuse them.
            viewCreated = true;
        }

        // the cached view may still be attached to its previous parent
        ViewGroup mViewParent = (ViewGroup) mView.getParent();
        if (mViewParent != null) {
            mViewParent.removeView(mView);
        }

        return mView;
    }

    @Override
    protected void onPageSelected() {
        super.onPageSelected();
        // Runs each time this page becomes the selected one.
        mainActivity.getToolbar().setVisibility(View.GONE);
    }
}
